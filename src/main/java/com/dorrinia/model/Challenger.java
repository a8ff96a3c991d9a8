/*
 * Plain record pairing a drawable resource id with an age, a type label and a caption.
 */
package com.dorrinia.model;

public class Challenger {
	public int imageResourceId;
	public int age;
	public String type;
	public String context;

	public Challenger(int imgResId, int age,String type,String context) {
		this.imageResourceId = imgResId;
		this.age = age;
		this.type=type;
		this.context=context;
	}
}
