/*
 * Drives the poll view: share-stream events set the active poll, collect responses and toggle
 * result visibility, each marking the view dirty and asking the owning machine to repaint. update
 * reuses or makes a client-sized Surface and redraws only when dirty. The display is rebuilt
 * whenever dropped or the surface changes, and saved responses are replayed into it, so
 * savedResponses is the record.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.nat.logic.share.AggregatePollResponse;
import com.ixdero.nat.logic.share.PollListener;
import com.ixdero.shared.xmlrpc.Poll;
import com.ixdero.shared.xmlrpc.PollResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The poll machine is responsible for displaying polls and collecting the
 * widget regions drawn for them.
 */
public class PollMachine implements Machine,RegionCallback,PollListener {
	
	private static final Logger log = Logger.getLogger(PollMachine.class.getName());
	
	private final ShareMachine machine;
	
	// local state
	
	private int id = -1;
	private int type = -1;
	
	// characteristics of the currently active poll
	
	private String name;
	private List<String> choices;
	private boolean isClosedPoll;
	private boolean open;
	private boolean showResponses;
	private boolean isPresenter = false;
	private boolean preview = false;
	private boolean submitted;
	
	/** responses received so far, replayed whenever the display is recreated */
	private ArrayList<Map<String,String>> savedResponses = new ArrayList<Map<String,String>>();

	// polling machine state

	private PollState pollState;
	private PollDisplay display;

	/** combo boxes of the current frame */
	private ArrayList<Object> comboBoxes = new  ArrayList<Object>();

	/** checkbox and radio button regions for current frame */
	private List<Region> regions = new ArrayList<Region>();

	// view state
	
	private SurfacePollCanvas canvas;
	private Surface surface;
	private boolean dirty;

	public PollMachine(ShareMachine machine) {
		this.dirty = true;
		this.machine = machine;
	}

	// machine overrides
	
	@Override
	public void init() {
	}

	@Override
	public void reset() {
		// Dropping surface and display makes the next draw rebuild both.
		if (surface != null) {
			surface.dispose();
			surface = null;
		}
		display = null;
	}
	
	// machine implementation
	
	@Override
	public int width() {
		return machine.client().width();
	}
	
	@Override
	public int height() {
		final int width = machine.client().width();
		int height = machine.client().height();
		// Caps height at 4:3: a client of 800 by 700 gives 600, while 1000 by 600 keeps 600.
		if (width *3 < height *4) {
			height = width *3 /4;
		}
		return height;
	}
	
	@Override
	public Surface update() {
		Surface surface;
		if (id >= 0 || id == -2) {
			final Rectangle r = new Rectangle(0,0,width(),height());
			// A new surface is needed on first use, a size change or when it asks; reset also
			// drops the display.
			if (this.surface == null || this.surface.scaledWidth() != r.width || this.surface.scaledHeight() != r.height
					|| this.surface.needUpdate()) {
				reset();
				this.surface = machine.client().makeSurface(r.width,r.height,r.width,r.height);
				this.dirty = true;
			}
			if (this.dirty) {
				this.surface.beginPaint();
				try {
					update(this.surface);
					this.dirty = false;
				} finally {
					// endPaint runs even if drawing throws, and dirty stays set so the next call
					// retries.
					this.surface.endPaint();			
				}
			}
			surface = this.surface;
		} else {
			surface = null;
		}
		return surface;
	}
	
	// poll machine implementation

	private void update(Surface s) {
		try {
			if (pollState == null) {
				// only holds the current selections, not the responses
				pollState = new PollState();				
			}
			// A new display starts with no counts, so every saved response is replayed into it.
			if (display == null || canvas == null || canvas.surface() != s) {
				canvas = new SurfacePollCanvas(s,this);
				display = PollDisplay.createPollDisplay(id,type,name,choices,canvas,pollState);
				for (Map<String,String> resp : savedResponses) {
					PollResponse pollResponse = new PollResponse(null,null,resp);
					display.addResponse(pollResponse);
				}
			}
			if (preview) {
				display.render(open ? PollDisplay.State.RESPONSES : PollDisplay.State.PREVIEW);
			} else {
				// Open and not submitted shows QUESTIONS; otherwise results appear only with
				// showResponses or as presenter, else THANK_YOU.
				display.render(open ? submitted ? showResponses || isPresenter ?
					PollDisplay.State.RESPONSES : PollDisplay.State.THANK_YOU : PollDisplay.State.QUESTIONS
						: showResponses || isPresenter ? PollDisplay.State.RESPONSES : PollDisplay.State.THANK_YOU);					
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void repaint() {
		dirty = true;
		machine.repaint(null);
	}
	
	// callbacks used by the canvas
	
	/**
	 * Used by the sharecanvas to set regions.
	 */
	@Override
	public void addCheckboxRegion(String checkboxValue,List<Rectangle> region) {
		regions.add(new Checkbox(checkboxValue,region));
	}

	/**
	 * Used by the sharecanvas to set regions.
	 */
	@Override
	public void addRadioRegion(String radioValue,List<Rectangle> region) {
		regions.add(new RadioButton(radioValue,region));
	}
	
	/**
	 * Used by the sharecanvas to remember comboboxes.
	 */
	@Override
	public void comboBoxesCleared() {
		comboBoxes.clear();
	}

	public void shareStreamPushPoll(int id,int type,String name,List<String> choices,boolean isClosedPoll) throws Exception {
		this.id = id;
		this.type = type;
		this.name = name;
		this.choices = choices;
		this.isClosedPoll = isClosedPoll;
		// Clearing pollState drops the user's selections; clearing display forces a rebuild on the
		// next draw.
		this.open = !isClosedPoll;
		this.submitted = false;
		// keep responses hidden by default
		this.showResponses = false;
		this.savedResponses.clear();

		this.regions.clear();
		
		this.pollState = null;
		this.display = null;
		
		repaint();
	}
	
	@Override
	public void shareStreamPushClosedPoll(int id,int type,String name,List<String> choices,Map<Integer,Map<String,String>> responses,String slideID) throws Exception {
		// Pushed as closed, so open is false and display is null; each response is only saved,
		// then replayed on the next draw.
		shareStreamPushPoll(id,type,name,choices,true);		
		for (Map.Entry<Integer,Map<String,String>> e : responses.entrySet()) {
			shareStreamPollResponse(id,e.getKey(),e.getValue());
		}
	}

	public void shareStreamPollResponse(int id,int responder,Map<String,String> answers) throws Exception {
		// Saving as well lets a rebuild replay it; the rebuilt display replaces this one, so
		// nothing counts twice.
		if (display != null) {
			display.addResponse(new PollResponse(null,null,answers));
		}
		savedResponses.add(answers);
		repaint();
	}

	@Override
	public void shareStreamAggregatePollResponse(int id,AggregatePollResponse response) throws Exception {
		// Replaces earlier responses with synthetic ones expanded from the aggregate, replayed on
		// the next draw.
		this.display = null;
		this.savedResponses.clear();

		final int[] counts = new int[response.getNumberOfAnswers()];
		for (int i = 0;i < response.getTotal();i++) {
			Map<String,String> map = new HashMap<String,String>();
			for (int j = 0;j < counts.length;j++) {
				final String answer = response.getAnswer(j);
				// counts[j] rises on every check, so each answer is used up after its frequency.
				// Example: A and B with frequencies 2 and 1, total 3, give single-choice responses
				// A, A, B; for multiple-answer polls A is true, true, false and B true, false,
				// false.
				if (counts[j]++ < response.getFrequency(j)) {
					if (type != Poll.TYPE_MULTIPLE_ANSWER) {
						map.put(answer,answer);
						break;
					} else {
						map.put(answer,"true");
					}
				} else if (type == Poll.TYPE_MULTIPLE_ANSWER) {
					map.put(answer,"false");
				}
			}
			savedResponses.add(map);
		}
		repaint();
	}
	
	@Override
	public void shareStreamShowResponses(int id,boolean show) throws Exception {
		// Repaints only when the flag changes.
		if (this.showResponses != show) {
			this.showResponses = show;
			repaint();
		}
	}

	private abstract static class Region {
		
		/** target bounds */
		private final List<Rectangle> bounds;

		public Region(List<Rectangle> bounds) {
			this.bounds = bounds;
		}
	}
	
	private class RadioButton extends Region {
		
		private final String radioValue;

		public RadioButton(String radioValue,List<Rectangle> bounds) {
			super(bounds);
			this.radioValue = radioValue;
		}
	}
	
	private class Checkbox extends Region {
		
		private final String checkboxValue;

		public Checkbox(String checkboxValue,List<Rectangle> bounds) {
			super(bounds);
			this.checkboxValue = checkboxValue;
		}
	}
}
