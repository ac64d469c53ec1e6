/*
 * Base for the per-type poll displays: a factory builds a Poll from raw fields and picks the
 * subclass by type, and render clears the canvas and draws the view chosen by a State value.
 * Subclasses supply the question view, the response view and the counting of responses, while the
 * canvas and selection state are shared with whoever created the display.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.shared.xmlrpc.Poll;
import com.ixdero.shared.xmlrpc.PollResponse;

import java.util.List;

public abstract class PollDisplay {
	
	protected final static int[] choiceColors = {
		37709,1010604,16560192,13965344,6696337,3781962,1013180,16773632,15817002,2468577
	};
	
	protected final Poll poll;
	protected final PollCanvas canvas;
	protected final PollState state;
	
	/**
	 * Any type not in the switch fails with an exception rather than falling back to a default
	 * display.
	 */
	public static PollDisplay createPollDisplay(int id,int type,String name,List<String> choices,PollCanvas canvas,PollState state) throws Exception {
		Poll poll = new Poll();
		poll.setType(type);
		poll.setId(id);
		poll.setName(name);
		poll.addChoices(choices);
		PollDisplay display;
		switch (type) {
			case Poll.TYPE_MULTIPLE_CHOICE:
				display = new ChoiceDisplay(poll,canvas,state);
				break;
			case Poll.TYPE_MULTIPLE_ANSWER:
				display = new MultipleAnswerDisplay(poll,canvas,state);
				break;
			case Poll.TYPE_FREE_TEXT:
				display = new FreeTextDisplay(poll,canvas,state);
				break;
			case Poll.TYPE_PRIORITY:
				display = new PriorityDisplay(poll,canvas,state);
				break;
			case Poll.TYPE_OPINION:
				display = new OpinionPollDisplay(poll,canvas,state);
				break;
			default:
				throw new Exception("Poll " +poll +" not supported");			
		}
		return display;
	}
	
	protected PollDisplay(Poll poll,PollCanvas canvas,PollState state) {
		this.poll = poll;
		this.canvas = canvas;
		this.state = state;
	}

	private void renderSubmitButton() throws Exception {
		new FloatRectangle(0.35555556F,0.8888889F,0.35555556F,0.088757396F);
	}
	
	private void renderThankYou() throws Exception {
		canvas.drawString("Thank You",0.04F,new FloatRectangle(0,0,1,1),Surface.Alignment.CENTER);
	}
	
	/**
	 * Clearing first makes each call draw one view from scratch; PREVIEW shows the questions
	 * without the submit step QUESTIONS adds.
	 */
	public void render(State state) throws Exception {
		canvas.clearCanvas();
		switch (state) {
			case PREVIEW:
				renderQuestions();
				break;
			case QUESTIONS:
				renderQuestions();
				renderSubmitButton();
				break;
			case RESPONSES:
				renderResponses();
				break;
			case THANK_YOU:
				renderThankYou();
				break;
		}
	}
	
	public abstract void renderQuestions() throws Exception;
	
	public abstract void renderResponses() throws Exception;
	
	/**
	 * Called once per response, including replays into a freshly built display, so implementations
	 * only accumulate.
	 */
	public abstract void addResponse(PollResponse response) throws Exception;
	
	public enum State {		
		PREVIEW,QUESTIONS,RESPONSES,THANK_YOU		
	}
	
}
