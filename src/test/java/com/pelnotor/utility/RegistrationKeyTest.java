/*
 * Checks that a generated key is 26 readable characters grouped in fives by dashes, and that two
 * calls give different keys.
 */
package com.pelnotor.utility;

import static org.junit.Assert.*;

import org.junit.Test;

public class RegistrationKeyTest {

	@Test
	public void keysAreBlocksOfFiveReadableCharactersAndDiffer() {
		String key = RegistrationKey.generate(1);
		String block = "[A-HJ-NP-Z2-9]";
		
		assertTrue(key, key.matches(block + "{5}(-" + block + "{5}){4}-" + block));
		assertNotEquals(key, RegistrationKey.generate(1));
	}
}
