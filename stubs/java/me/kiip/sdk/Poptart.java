// Stand-in for the Kiip ads SDK (me.kiip.sdk): a reward offer; the stand-in never makes one.
package me.kiip.sdk;

/**
 * A reward ("poptart") the ad service would offer. The stand-in Kiip never creates one.
 */
public class Poptart {
}
