/*
 * Display for opinion polls: the fixed opinions from Poll form one row of radio buttons in a
 * single group.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.shared.xmlrpc.Poll;

import java.util.logging.Logger;

public class OpinionPollDisplay extends ChoiceDisplay {
	
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(OpinionPollDisplay.class.getName());
	
	public OpinionPollDisplay(Poll poll,PollCanvas canvas,PollState state) {
		super(poll,canvas,state);
	}

	@Override
	public void renderQuestions() throws Exception {
		
		float y = 0.5F;		
		float x = 0.08888889F;
				
		// Each opinion takes a column 0.137 wide with its label just above the button; only the
		// opinion equal to the stored radio value, which starts empty, is drawn selected.
		for (String choice : Poll.opinions) {
			canvas.drawRadioButton(
					new FloatRectangle(0.055185184F +x,y,0.026666667F,0.03550296F),
					choice,
					0.015976332F,
					new FloatRectangle(x,y -0.10650887F,0.13703704F,0.10650887F),
					choice,
					"group0",
					state.getRadioValue().equals(choice),true);
			x += 0.13703704F;
		}		
	}
		
}
