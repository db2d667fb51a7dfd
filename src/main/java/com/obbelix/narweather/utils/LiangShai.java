/*
 * Carries one public index string and no behavior.
 */
package com.obbelix.narweather.utils;

public class LiangShai {

	public String index;
}
