/*
 * Empty abstract type that PollyTtsEngine's handlers cast message payloads to.
 */
package com.weldabex.CloudTts;

abstract class PollySpeechJob {
 }
