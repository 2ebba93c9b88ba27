package com.garmeren.module.wepro.event;

/**
 * The professional profile changed and needs a reload. It carries nothing beyond its type.
 */
public class WeprofileNeedRefreshEvent {
}
