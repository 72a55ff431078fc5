/*
 * An interface without methods, so any class can implement it.
 */
package com.volcengine.cloudgame.cgengine;

public interface IGameNotify {
}
