/*
 * Declares an empty class with no fields or methods.
 */
package com.obbelix.narweather.act.alerm;

public class AlermDialog {}
