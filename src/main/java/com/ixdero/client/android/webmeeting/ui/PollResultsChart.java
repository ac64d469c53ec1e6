/*
 * Builds an AChartEngine bar chart of poll results and exposes it as an Android View. The
 * no-argument constructor only configures the shared renderer: vertical bars, and no panning,
 * zooming, legend, axes or automatic labels. The Context constructor adds a 10sp label size and
 * creates the view from the still-empty dataset and renderer. MultipleChoiceResults fills both
 * after super(), so the chart shows a series added after the view exists. MultipleChoiceResults is
 * an inner class, so it needs an outer PollResultsChart instance to be created.
 */
package com.ixdero.client.android.webmeeting.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PollResultsChart {
	
	static Logger log = LoggerFactory.getLogger(PollResultsChart.class);
	XYMultipleSeriesDataset ace_dataset = new XYMultipleSeriesDataset();
	XYMultipleSeriesRenderer ace_renderer = new XYMultipleSeriesRenderer();
	View resultsView;
	
	public PollResultsChart(){
        ace_renderer.setShowTickMarks(false); // hide tick marks
        ace_renderer.setPanEnabled(false);  // disable panning and zooming
        ace_renderer.setZoomEnabled(false, false);  
        ace_renderer.setPanEnabled(false,false);
        ace_renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.VERTICAL);  //rotates graph display
        ace_renderer.setMargins(new int[] { 50, 0, 125, 50 });  //creates margins
        ace_renderer.setYAxisMin(0);   
        ace_renderer.setShowLegend(false);   
        ace_renderer.setMarginsColor(Color.WHITE);   
        ace_renderer.setLabelsColor(Color.BLACK);   
        ace_renderer.setXLabelsColor(Color.BLACK);   
        ace_renderer.setYLabelsColor(0, Color.BLACK);  
        ace_renderer.setAxesColor(Color.BLACK);  //X axis and Y axis colors
        ace_renderer.setYLabels(0);  // hide all Y axis labels 
        ace_renderer.setXLabels(0);  // hide all X axis labels
        ace_renderer.setXLabelsPadding(50);
        ace_renderer.setYLabelsPadding(150);
        ace_renderer.setBarSpacing(20); // adjust spacing of barchart      
        ace_renderer.setBarWidth(50);     
        ace_renderer.setShowAxes(false);
	}
	
	public PollResultsChart(Context callingContext) {
		this();
		DisplayMetrics displayMetrics = callingContext.getResources().getDisplayMetrics();
        float labelTxtSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, displayMetrics);
        ace_renderer.setLabelsTextSize(labelTxtSize); // set the label text size 
        
		 // resultsView stays null when only the no-argument constructor runs.
		 resultsView = ChartFactory.getBarChartView(callingContext, ace_dataset, ace_renderer, BarChart.Type.DEFAULT);
	}
	
    public View getView()
    {
        return resultsView;
    }
    
    public class MultipleChoiceResults extends PollResultsChart {
    	
	   	public MultipleChoiceResults(Context callingContext, String[] choiceNames, int[] responseCount, int totalResponses) {    		
	   		
	   		super(callingContext);
	   		
	   		XYSeries ace_series = new XYSeries("Responses");   		
	        ace_dataset.addSeries(ace_series);  //add data set values    
	          
	        XYSeriesRenderer ace_currentRenderer = new XYSeriesRenderer();      
	        ace_renderer.addSeriesRenderer(ace_currentRenderer);
	        	        
			ace_renderer.setXAxisMin(0);
			// Leaves one slot past each end: with 4 choices, bars sit at x 1 to 4 on an axis from
			// 0 to 5.
			ace_renderer.setXAxisMax(responseCount.length+1);
			
			int mostVotes = 0;
			for (int i=0; i<responseCount.length; i++)
			{
				// Percent of totalResponses, rounded: 3 of 8 is 37.5, which rounds to 38.
				int percentage = (int)Math.round((((float)responseCount[i]/totalResponses))*100.0);

				ace_series.add(i+1, percentage); //one bar per choice at x = i+1, height is the percentage.
				
				log.debug("Response name: " + i + " count: " + responseCount[i] + 
						" total responses: " + totalResponses + " percent: " + percentage);
				
				
				ace_renderer.addXTextLabel(i+1, adjustLabels(choiceNames[i])); //set x axis label.
				if (percentage > 0)
					ace_renderer.addYTextLabel(percentage, percentage + "%"); // set y axis label, at the point of the chart.
				
				if (percentage > mostVotes)
					mostVotes = percentage;
			}	
			// The axis top equals the largest percentage, so the tallest bar reaches the top;
			// percentages of 20, 45 and 35 give a maximum of 45.
			ace_renderer.setYAxisMax(mostVotes);
	    }

	    /**
	     * Breaks three known two-word labels onto two lines to fit under the bars; any other label
	     * is returned unchanged.
	     */
	    public String adjustLabels(String label) {
	       	if(label.equals("Strongly Agree")){
	    		label = "Strongly\nAgree";
	    	}
	    	else if(label.equals("Strongly Disagree")){
	    		label = "Strongly\nDisagree";
	    	}
	    	else if(label.equals("Not Applicable")){
	    		label = "Not\nApplicable";
	    	}
	    	return label;
	    }
	}
        
}
