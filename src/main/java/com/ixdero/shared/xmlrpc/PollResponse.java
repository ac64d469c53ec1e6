/*
 * Pairs a poll with one user's answers, held as a string map, and reads those answers according to
 * the poll type. getChoice expects a single-entry map for multiple-choice and opinion polls and
 * returns its only value. isChoiceSelected treats a choice as picked when its value is the string
 * "true". Type checks pass whenever poll is null, and a failed check throws through expect.
 */
package com.ixdero.shared.xmlrpc;

import java.util.Map;

public class PollResponse 
{
	public PollResponse()
	{
	}
	
	public PollResponse(Poll poll, String user, Map<String,String> response)
	{
		this.poll = poll;
		this.user = user;
		this.response = response;
	}

	/**
	 * Throws an unchecked exception instead of using assert, so these checks run whether or not
	 * assertions are enabled.
	 */
	private static void expect(boolean b)
	{
		if( ! b )
			throw new RuntimeException("Assertion falied");
	}

	// for multiplechoice and opinion
	public String getChoice() 
	{
		expect( poll == null || poll.getType() == Poll.TYPE_MULTIPLE_CHOICE || poll.getType() == Poll.TYPE_OPINION );
		expect( response.size() == 1 );
		return response.values().iterator().next();
	}

	// for multiple answer
	public boolean isChoiceSelected(String aChoice)
	{
		expect( poll == null || poll.getType() == Poll.TYPE_MULTIPLE_ANSWER );
		// A missing key, or any value other than exactly "true" (for example "TRUE"), reads as not
		// selected.
		return "true".equals(response.get(aChoice));
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{ Poll: ").append(poll);
		sb.append(", User: ").append(user);
		sb.append(", Response: ").append(response).append(" }");
		return sb.toString();
	}

	public boolean equals(Object other)
	{
		boolean result = (this == other);
		if( !result && other instanceof PollResponse )
		{
			PollResponse otherResponse = (PollResponse)other;
			Map<String,String> otherResponseMap = otherResponse.response;

			// poll and user must be non-null here, otherwise NullPointerException is thrown.
			boolean isPollEqual = this.poll.equals(otherResponse.poll);
			boolean isUserEqual = this.user.equals(otherResponse.user);

			boolean areResponsesEqual = true;
			if( this.response == null || otherResponseMap == null )
				areResponsesEqual = this.response == otherResponseMap ? true : false;
			else if( this.response.size() != otherResponseMap.size() )
				areResponsesEqual = false;
			else
				for( Map.Entry<String,String> entry : this.response.entrySet() )
				{
					String thisKey = entry.getKey();
					String thisValue = entry.getValue();
					// With equal sizes, each key here needs an equal value in the other map for
					// the responses to match.
					if( otherResponseMap != null && !thisValue.equals(otherResponseMap.get(thisKey)) )
					{
						areResponsesEqual = false;
						break;
					}
				}

			result = isPollEqual && isUserEqual && areResponsesEqual;
		}

		return result;
	}

	public int hashCode()
	{
		int hashCode = this.poll.getId() ^ this.user.hashCode();
		for( Map.Entry<String,String> entry : this.response.entrySet() )
		{
			int hashCode1 = entry.getKey().hashCode();
			int hashCode2 = entry.getValue().hashCode();
			hashCode *= hashCode1 + hashCode2;
		}
		return hashCode;
	}

	// Member variables

	public Poll poll;
	public String user;
	public Map<String,String> response;
}
