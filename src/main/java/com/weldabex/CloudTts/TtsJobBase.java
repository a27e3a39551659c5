/*
 * Empty package-private abstract class; it declares no members or behavior.
 */
package com.weldabex.CloudTts;

abstract class TtsJobBase {
}
