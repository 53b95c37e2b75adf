/*
 * Creates one KxSDK instance when run and discards it.
 */
package com.lanterel.test;

import kx2_4j.KxSDK;

public class test {

	public static void main(String[] args){
		new KxSDK();
	}
	

}
