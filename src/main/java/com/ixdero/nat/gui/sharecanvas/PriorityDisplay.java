/*
 * Display for priority polls: questions are a list of choice labels, and responses are only
 * counted, with the response view showing how many people answered.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.shared.xmlrpc.Poll;
import com.ixdero.shared.xmlrpc.PollResponse;

import java.util.ArrayList;
import java.util.logging.Logger;

public class PriorityDisplay extends PollDisplay {
	
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(PriorityDisplay.class.getName());
	
	private int numberOfResponses = 0;
	
	public PriorityDisplay(Poll poll,PollCanvas canvas,PollState state) {
		super(poll,canvas,state);
	}

	@Override
	public void renderQuestions() throws Exception {		
		ArrayList<String> comboChoices = new ArrayList<String>();
		// Builds rank labels from "1" up to the number of choices, one per choice.
		int rank = 1;
		for (@SuppressWarnings("unused") String numRank : poll.getChoices()) {
			comboChoices.add(Integer.toString(rank++));
		}		
		float y = 0.18343195F;
		// Rows here are 0.071 apart, taller than the 0.053 rows of the checkbox displays; labels
		// start 0.244 across, leaving the space to their left free.
		for (String choice : poll.getChoices()) {
			new FloatRectangle(0.08888889F,y,0.13333334F,0.07100592F);
			choice.toString();
			canvas.drawString(choice.toString(),0.015976332F,new FloatRectangle(0.24444446F,y,0.7555555F,0.053254437F));
			y += 0.07100592F;
		}		
	}
	
	@Override
	public void renderResponses() throws Exception {
		float x = 0.13777778F;
		float y = 0.18343195F;		
		// Singular wording only for exactly one response.
		String s = (numberOfResponses == 1) ? "1 person has responded" : numberOfResponses +" people have responded";
		canvas.drawString(s,0.015976332F,new FloatRectangle(x,y,1 -x,0.053254437F));
	}
	
	@Override
	public void addResponse(PollResponse response) throws Exception {
		// Response contents are ignored; only the total is kept.
		numberOfResponses++;
	}
		
}
