/*
 * Display for polls where several choices can be picked: each choice gets a checkbox row, and each
 * response adds one to the total and one to the count of every choice it selects.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.shared.xmlrpc.Poll;
import com.ixdero.shared.xmlrpc.PollResponse;

import java.util.logging.Logger;

public class MultipleAnswerDisplay extends ResponseDisplay {
	
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(MultipleAnswerDisplay.class.getName());
	
	public MultipleAnswerDisplay(Poll poll,PollCanvas canvas,PollState state) {
		super(poll,canvas,state);
	}

	@Override
	public void renderQuestions() throws Exception {
		float y = 0.18343195F;
		// Rows sit 0.053 of the canvas apart, checkbox left, label right; a choice with no stored
		// state shows unchecked.
		for (String choice : poll.getChoices()) {
			canvas.drawCheckbox(
				new FloatRectangle(0.08888889F,y,0.026666667F,0.03550296F),choice.toString(),
				0.015976332F,
				new FloatRectangle(0.13777778F,y,0.8622222F,0.053254437F),choice.toString(),
				state.getCheckboxValue(choice.toString()));
			y += 0.053254437F;
		}		
	}
	
			
	@Override
	public void addResponse(PollResponse response) throws Exception {
		numberOfResponses++;
		// One response can raise several counts, so the per-choice counts may sum to more than
		// numberOfResponses.
		for(String c : poll.getChoices()){
			String choice = c.toString();
			if(response.isChoiceSelected(choice))
				responseCounts.put(choice, responseCounts.get(choice)+1);
		}
	}
		
}
