package com.aldavio.utils.statistics.data;

import java.io.Serializable;

/**
 * A statistics message a client sends to the basket server; its toString() tells what it holds.
 */
public interface IMessage extends Serializable {
}
