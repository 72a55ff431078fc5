/*
 * A class with no fields or methods of its own.
 */
package com.volcengine.cloudgame.cgengine;

public class PodInfo {
}
