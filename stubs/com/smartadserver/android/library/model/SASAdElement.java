/* Stand-in for the SmartAdServer SDK: a served ad (type only; no ad is served). */
package com.smartadserver.android.library.model;

public class SASAdElement {
}
