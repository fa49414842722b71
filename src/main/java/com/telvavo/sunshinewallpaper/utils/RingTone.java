/*
 * Declares the class RingTone with no members.
 */
package com.telvavo.sunshinewallpaper.utils;

public class RingTone {

}
