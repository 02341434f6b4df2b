package com.brarilia.common.licensing.models.server

import com.brarilia.common.GSONModel
import com.brarilia.common.licensing.models.restful.DataContainer
import com.brarilia.common.licensing.models.restful.Relationships
import com.brarilia.common.licensing.models.restful.Resource

data class CreateLicensePayload(val type: String, private val otcCode: String) : GSONModel {

	// the activation code is sent as a nested resource in the relationships of the payload resource
	var payload = DataContainer().apply {
		data = Resource().apply {
			relationships = Relationships().apply {
				setActivationCodeData(DataContainer().apply {
					data = Resource().apply {
						id = otcCode
						// Qualified because inside this apply block a bare type would mean the
						// inner Resource's own property, assigning it to itself.
						type = this@CreateLicensePayload.type
					}
				})
			}
		}
	}
}
