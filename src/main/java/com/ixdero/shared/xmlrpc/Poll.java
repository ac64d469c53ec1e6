/*
 * Holds one poll: a name, numeric ids, a type code from the TYPE_ constants, an ordered list of
 * choice strings and a closed value. Type codes 1 to 5 form a contiguous range that isValidType
 * checks and setType enforces. toString maps each code to a label and prints any other code as a
 * number. equals and hashCode use the id, name, type and choices, so pollOldId and closed never
 * affect equality.
 */
package com.ixdero.shared.xmlrpc;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Poll {

	public static final int TYPE_MULTIPLE_CHOICE = 1;
	public static final int TYPE_MULTIPLE_ANSWER = 2;
	public static final int TYPE_FREE_TEXT = 3;
	public static final int TYPE_PRIORITY = 4;
	public static final int TYPE_OPINION = 5;

	public static String[] opinions = {"Strongly Agree", "Agree", "Neutral", "Disagree", "Strongly Disagree", "Not Applicable"};

	public static boolean isValidType(int type){
		// This works because the TYPE_ constants run consecutively from TYPE_MULTIPLE_CHOICE to
		// TYPE_OPINION; the field default 0 fails it.
		return type >= TYPE_MULTIPLE_CHOICE && type <= TYPE_OPINION;
	}


	public String name;
	public int pollId = -1;
	public int pollOldId = -1;
	public int type = 0;
	public Vector<String> choices = new Vector<String>();
	public long closed = -1;
	
	public int getId(){
		return pollId;
	}
	public void setId(int id){
		this.pollId = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {

		if (! isValidType(type)){
			throw new IllegalArgumentException("Invalid type " + type);
		}
		
		this.type = type;
	}
	
	public List<String> getChoices() {
		return choices;
	}
	
	public void addChoice(String choice){
		this.choices.add(choice);
	}
	
	public void addChoices(List<String> choices){
		if (choices!=null) {
			// Each element's toString is called, so a null element throws NullPointerException; a
			// null list adds nothing.
			for (Iterator<String> iter = choices.iterator(); iter.hasNext(); addChoice(iter.next().toString()));
		}
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer();

		buf.append("{name: '");
		buf.append(this.name);
		buf.append("', type: ");
		
		switch (this.type){
		case TYPE_MULTIPLE_ANSWER:
			buf.append("multiple answer"); break;
		case TYPE_MULTIPLE_CHOICE:
			buf.append("multiple choice");break;
		case TYPE_FREE_TEXT:
			buf.append("free text");break;
		case TYPE_PRIORITY:
			buf.append("priority");break;
		case TYPE_OPINION:
			buf.append("opinion");break;
		// Codes outside 1 to 5, such as the default 0, print as the bare number.
		default: buf.append(Integer.toString(this.type));
		}
		 buf.append(", id: ");
		 buf.append(this.pollId);
		 buf.append(", ");
		Iterator<String> iter;
		for (iter = choices.iterator(); iter.hasNext();  ){
			buf.append("'" + iter.next()+"', "); 
		}
		buf.append("}\n");
		
		return buf.toString();
	}
	
	public boolean equals(Object other){
		
		boolean result = (this == other);
		if (!result && other instanceof Poll) {
			Poll p = (Poll)other;
			// Choices are compared in order, so the same strings in a different order make two
			// polls unequal; a null name here throws NullPointerException.
			if (this.pollId == p.pollId && this.name.equals(p.name) && this.type == p.type
					&& this.choices.size() == p.choices.size()){
				for(int i = 0; i < this.choices.size(); i++){
					if(! this.choices.get(i).equals( p.choices.get(i)) ){
						return false;
					}
				}				
				return true;
				
			}
			
		}
		return result;
	}

	public int hashCode(){
		int choicesHashCode = 1;
		for (String choice : choices){
			choicesHashCode += choice.hashCode();
		}
		// Precedence groups this as (pollId + type) XOR (name hash * choicesHashCode); summing the
		// choice hashes ignores order, which still agrees with equals.
		return this.pollId + this.type ^ name.hashCode() * choicesHashCode; 
	}
	

}
