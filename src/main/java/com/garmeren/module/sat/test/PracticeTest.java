package com.garmeren.module.sat.test;

import com.garmeren.module.sat.SatSubject;

/**
 * One practice question, the first element of the JSON array at a practice chat's PageUrl. It has
 * the shape of a question-bank item, answer key included.
 */
public class PracticeTest extends SatSubject {
}
