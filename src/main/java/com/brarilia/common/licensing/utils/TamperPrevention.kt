/*
 * Builds an Intent whose action string and target package are each joined from string fragments
 * when called, with a fresh Intent per call.
 */
package com.brarilia.common.licensing.utils

import android.content.Intent

object TamperPrevention {

	@JvmStatic
	fun getServiceIntent(): Intent {
		// joinToString("") concatenates the fragments in list order with no separator, so
		// reordering or splitting them differently changes the resulting string.
		return Intent(arrayOf("co", "m", ".", "a", "ndro", "i", "d.v", "end", "i", "ng.", "b", "il", "li", "ng", ".", "I", "nAp", "pB", "il", "lin", "gS", "er", "v", "i", "ce.", "B", "I", "ND").joinToString(""))
				.apply { setPackage(listOf("c", "om.", "an", "dr", "oi", "d.ve", "n", "d", "i", "ng").joinToString("")) }
	}
}
