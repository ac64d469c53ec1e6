/*
 * Draws a poll's choices as a column of radio buttons and tallies the responses for each choice.
 * Positions are fractions of the canvas, and each row sits one row height below the last. A button
 * is checked when its choice equals the state's current radio value.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.shared.xmlrpc.Poll;
import com.ixdero.shared.xmlrpc.PollResponse;

import java.util.logging.Logger;

public class ChoiceDisplay extends ResponseDisplay {

  private static final Logger log = Logger.getLogger(ChoiceDisplay.class.getName());

  public ChoiceDisplay(Poll poll, PollCanvas canvas, PollState state) {
    super(poll, canvas, state);
  }
  
  @Override
  public void renderQuestions() throws Exception {
    float y = .18343195f;
    
    for (String choice : poll.getChoices()) {
      canvas.drawRadioButton(
          new FloatRectangle(.08888889f, y, .026666667f, .03550296f),
          choice.toString(),
          .015976332f,
          new FloatRectangle(.13777778f, y, .8622222f, .053254437f),
          choice.toString(),
          "group0",
          state.getRadioValue().equals(choice.toString()),
          false
          );
      // Rows step down by exactly the label height, so the buttons stack without gaps or overlap.
      y += .053254437f;
    }
  }

  @Override
  public void addResponse(PollResponse response) throws Exception {
    ++numberOfResponses;
    String value = response.getChoice();
    // Each response adds one to the count stored under its choice text.
    responseCounts.put(value, responseCounts.get(value) + 1);
  }

}
