/*
 * Narrows the generic Persist contract to storing OAuthToken values.
 */
package com.brarilia.connect

import com.brarilia.connect.model.OAuthToken

interface TokenPersist : Persist<OAuthToken>
