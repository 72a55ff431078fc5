// Stand-in for the RTC SDK's stream index: only named by the code here.
package com.ss.bytertc.engine.data;

public enum StreamIndex {
}
