/*
 * Empty abstract type that BaseTtsEngine's handlers cast message payloads to.
 */
package com.weldabex.CloudTts;

abstract class SpeechJob {
 }
