/*
 * Empty abstract type that AzureTtsEngine's handlers cast message payloads to.
 */
package com.weldabex.CloudTts;

abstract class AzureSpeechJob {
 }
