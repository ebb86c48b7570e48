package com.pelralia.core.crypto;

import java.util.HashMap;

/** The fields of a block, by name. */
public class dict extends HashMap<String, Object> {
}
