/* Stand-in for the Facebook Android SDK 3 (sign-in service): a request's response (type only). */
package com.facebook;

/**
 * Empty, unlike the SDK's Response, which carries the error and graph object.
 */
public class Response {
}
