/*
 * Draws a poll's results as a vertically centered bar chart: the title lines, a blank line, then
 * one row per choice holding its label, a colored bar and a percentage. renderResponses reads
 * responseCounts, which the constructor seeds with zero for each choice, together with the total
 * numberOfResponses. A change to one of these counts therefore needs the matching change to the
 * other. Shares are kept in tenths of a percent, and bars are scaled against the largest share.
 * Long titles are wrapped by split using the canvas's text widths.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.nat.util.Util;
import com.ixdero.shared.xmlrpc.Poll;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public abstract class ResponseDisplay extends PollDisplay {

  private final static Logger log = Logger.getLogger(ResponseDisplay.class.getName());

  /**
   * Bar colors indexed by choice position; a poll with more than 10 choices reuses them from the
   * first.
   */
  protected final static int[] choiceColors = {
    0x934d,  0xf6bac,  0xfcb040,  0xd51820, 0x662d91, 0x39b54a, 0xf75bc,
    0xfff200, 0xf1592a, 0x25aae1
  };
  
  protected final HashMap<String,Integer> responseCounts = new HashMap<String,Integer>();
  
  protected int numberOfResponses = 0;
  
  protected ResponseDisplay(Poll poll, PollCanvas canvas, PollState state) {
    super(poll, canvas, state);
    
    for (String choice : poll.getChoices()) {
      responseCounts.put(choice.toString(), 0);
    }
  }
  
  /**
   * Strips leading and trailing characters that Character.isWhitespace accepts. An all-whitespace
   * string becomes empty in the first loop, and the second loop never removes the first character.
   */
  private String trim(String string) {
    int i = 0;
    for (; i<string.length() && Character.isWhitespace(string.charAt(i)); i++);
    if (i != 0) {
      string = string.substring(i);
    }
    for (i=string.length() - 1; i>0 && Character.isWhitespace(string.charAt(i)); i--);
    if (i != string.length() - 1) {
      string = string.substring(0, i + 1);
    }
    return string;
  }
  
  /**
   * Splits the string into lines narrower than the given width.
   */
  public List<String> split(String string, PollCanvas canvas, float fontSize, float width) {
    string = trim(string);
    if (canvas.stringWidth(string, fontSize) < width) {
      return Util.list(new String[] {string});
    }
    
    // The last whitespace is tried first, so each line is as long as will fit. The space itself is
    // dropped, and the rest of the string is wrapped recursively.
    for (int i = string.length() - 1; i >= 0; i--) {
      if (Character.isWhitespace(string.charAt(i))) {
        String n = string.substring(0, i);
        if (canvas.stringWidth(n, fontSize) < width) {
          return Util.cons(n, split(string.substring(i + 1), canvas, fontSize, width));          
        }
      }
    }
    
    // Hard break when no space helps. The first piece is never empty, so each recursive call gets
    // a shorter string; a first character wider than the width makes a line of its own.
    for (int i = string.length() - 1; i >= 0; i--) {
      String n = string.substring(0, i > 0 ? i : 1);
      if (i == 0 || canvas.stringWidth(n, fontSize) < width) {
        // no whitespace to drop here, the remainder starts at the split point
        return Util.cons(n, split(string.substring(i > 0 ? i : 1), canvas, fontSize, width));
      }
    }
    
    // Only reached when the string is empty and width is at most zero, since a first character is
    // always taken.
    throw new RuntimeException();
  }
  
  
  /**
   * Formats a value given in tenths of a percent: 375 gives 37.5, 1000 gives 100 and 5 gives 0.5.
   */
  private static String percentageString(int i) {
    long l = i / 10;
    long m = i % 10;
    return m == 0 ? String.valueOf(l) : (String.valueOf(l) + "." + String.valueOf(m));
  }
  
  @Override
  public void renderResponses() throws Exception {

    float aspect = canvas.aspectRatio();
    float lineHeight = 0.055f;
    float height = lineHeight - 0.008f * aspect;
    
    // The width of 99.9% is taken as the widest percentage text and sets the width of the
    // right-hand column.
    float percentageWidth = canvas.stringWidth(percentageString(999) + "%", 0.03f);
    
    List<String> name = split(poll.getName(), canvas, 0.035f, 0.9f);
    
    float total_height = 0;
    float label_width = 0;
    int max = 0;
    int[] values = new int[poll.getChoices().size()];
    // i is advanced inside values[i++] below, not in the loop header.
    for (int i=0; i<values.length;) {
      String choice = poll.getChoices().get(i);
      
      int value;
      if (numberOfResponses == 0) {
        value = 0;
      } else {
        // The share is rounded to tenths of a percent: 3 of 8 responses gives 3000 / 8 = 375,
        // which is shown as 37.5%.
        value = (int) (Math.round(responseCounts.get(choice.toString()) * 1000 / (double)numberOfResponses));          
      }
      if (value > max) {
        max = value;
      }
      values[i++] = value;
      
      float label_width_i = canvas.stringWidth(choice.toString(), 0.03f);
      if (label_width_i > label_width) {
        label_width = label_width_i;
      }
    }
    if (label_width > 0.8f) {
      label_width = 0.8f;
    }
    
    // The extra line is the gap that is added after the title lines.
    total_height = lineHeight * (1 + values.length + name.size());

    float top = (1 - total_height) / 2;
    
    for (String name_i : name) {
      canvas.drawString(name_i, 0.035f, new FloatRectangle(0.05f, top, 0.9f, lineHeight), Surface.Alignment.LEFT, 0.0f);
      top += lineHeight;
    }
    
    top += lineHeight;
    
    // A vertical line at the bars' left edge that spans every choice row.
    canvas.drawLine(0.001f, 0.05f + label_width + 0.02f, top, 0.05f + label_width + 0.02f, 0.002f + top + lineHeight * values.length);
    
    for (int i=0; i<values.length; i++) {
      String choice = poll.getChoices().get(i);
      canvas.drawString(choice.toString(), 0.03f, new FloatRectangle(0.05f, top, label_width, height), Surface.Alignment.RIGHT);
      
      float bar_left = 0.05f + label_width + 0.02f + 0.008f;
      float bar_right = 1 - (0.05f + percentageWidth + 0.008f);
      float bar_x = (values[i] > 0) 
                  ? bar_left 
                  : 0
                  ;
      // Bars are proportional to the largest share, so with values 600 and 300 the second bar is
      // half as wide. max is positive whenever any value is, so this division only runs with a
      // non-zero max.
      float bar_width = (values[i] > 0) 
                      ? ((bar_right - bar_left) * values[i] / max) 
                      : 0
                      ;
      
      if (values[i] > 0) {
        canvas.fillRectangle(new FloatRectangle(bar_x, top, bar_width, height), choiceColors[i % choiceColors.length]);      
      }

      canvas.drawString(percentageString(values[i]) + "%", 0.03f, new FloatRectangle(0.008f + bar_right, top, percentageWidth, height), Surface.Alignment.RIGHT);
      
      top += lineHeight;
    }

    // A horizontal line under the last row, running from the axis to the right end of the bars.
    canvas.drawLine(0.001f, 0.05f + label_width + 0.02f, top+0.002f, 1 - (0.05f + percentageWidth + 0.008f), top+0.002f);
    
  }
  
}
