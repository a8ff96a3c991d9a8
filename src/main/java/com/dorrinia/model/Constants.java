/*
 * Groups the enums for face type, sex and love target used as shared constants.
 */
package com.dorrinia.model;

public class Constants {
	public enum FaceType {
		t1,t2,t3,
	}
	public enum Sex {
		gril,boy,both,MAN,WOMEN
	}
	
	public enum  LoveTarget
	{
		LOVE_FATHER,
		LOVE_MOTHER,
		LOVE_LOVER,
		LOVE_CHILD
	};
}
