/*
 * Pairs a choice id with its display text, both set once and only read back.
 */
package com.ralnovio.models;

/**
 * One choice of a multiple choice poll. The id is what Poll posts as the answer.
 */
public class PollAnswer {
	
	private int id;
	private String answer;
	
	public PollAnswer(int id, String answer) {
		this.id = id;
		this.answer = answer;
	}
	
	public int getId() {
		return id;
	}

	public String getAnswer() {
		return answer;
	}

}
