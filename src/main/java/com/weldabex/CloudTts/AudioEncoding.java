package com.weldabex.CloudTts;

/**
 * Audio encoding of a speech request.
 */
enum AudioEncoding {
    LINEAR16
}
