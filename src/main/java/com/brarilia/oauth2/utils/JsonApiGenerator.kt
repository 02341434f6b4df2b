/*
 * Builds request bodies as org.json objects in the JSON:API layout. Each body has a top-level
 * "data" member that holds attributes and, where needed, relationships, id and type, plus "meta"
 * for some calls. Every function is stateless and builds fresh objects from the inside out:
 * attribute and relationship objects first, then data, then the outer object. Some optional values
 * are added only when non-null. Others are put directly, and org.json's put removes the key when
 * the value is null, so the key is simply absent.
 */
package com.brarilia.oauth2.utils

import com.brarilia.oauth2.model.TransactionDataHolder
import org.json.JSONException
import org.json.JSONObject

internal object JsonApiGenerator {

    private val TAG = "JsonApiGenerator"

    /**
     * The JSON payload follows the JSON Api structure - https://jsonapi.org/
     */
    fun getCreateAppInstanceJson(
        email: String? = null,
        deviceId: String? = null,
        appAcronym: String? = null,
        userId: String? = null,
        licenceId: String? = null,
        fcmToken: String? = null,
        appVersion: String? = null
    ): JSONObject {
        // Meta gets "email" only when one is given; otherwise an empty object is still sent under
        // "meta".
        val meta = JSONObject().apply {
            email?.let {
                put("email", it)
            }
        }
        // A new instance is always created with state "active". The FCM token, when present, goes
        // out as "reg_id".
        val attributes = JSONObject().apply {
            put("state", "active")
            fcmToken?.let {
                put("reg_id", it)
            }
            appVersion?.let {
                put("app_version", it)
            }
        }
        // Without a userId, "user" is sent as an empty object rather than being left out.
        val user = JSONObject().apply {
            userId?.let {
                put(
                    "data",
                    JSONObject()
                        .apply {
                            put("id", it)
                        }
                )
            }
        }
        val app = JSONObject().apply {
            // If appAcronym is null, put drops "id" and the app's data becomes an empty object;
            // the device block below behaves the same way with deviceId.
            put(
                "data",
                JSONObject()
                    .apply { put("id", appAcronym) }
            )
        }
        val device = JSONObject().apply {
            put(
                "data",
                JSONObject()
                    .apply { put("id", deviceId) }
            )
        }
        licenceId?.let {
            JSONObject().apply {
                put(
                    "data",
                    JSONObject()
                        .apply {
                            put("id", it)
                            put("type", "licenses")
                        }
                )
            }
        }
        val relationships = JSONObject().apply {
            put("device", device)
            put("app", app)
            put("user", user)
            licenceId?.let {
                put("license", it)
            }
        }
        // Result shape: {meta, data:{relationships:{device, app, user}, attributes}}, with no id
        // or type at the data level.
        return JSONObject().apply {
            put("meta", meta)
            put("data", JSONObject().apply {
                put("relationships", relationships)
                put("attributes", attributes)
            })
        }
    }


    /**
     * Shape: {data:{attributes:{state}, id, type:"app-instances"}}.
     */
    fun getUpdateAppInstanceStateJson(appInstanceId: String, state: String) = JSONObject().apply {
        put("data", JSONObject().apply {
            put("attributes", JSONObject().apply { put("state", state) })
            put("id", appInstanceId)
            put("type", "app-instances")
        })
    }

    /**
     * Shape: {data:{attributes:{hardware_id}, id}}. The outer object, named it, receives data
     * last, and no type is set.
     */
    fun generateDeviceJson(deviceId: String, hardwareId: String) =
        JSONObject().let {
            JSONObject().apply {
                put("hardware_id", hardwareId)
            }.let { attributes ->
                JSONObject().apply {
                    put("attributes", attributes)
                    put("id", deviceId)
                }.let { data ->
                    it.apply {
                        put("data", data)
                    }
                }
            }
        }

    fun getUpdateDeviceJson(
        deviceId: String,
        osVersion: String?,
        appVersionNo: String?,
        mobileCountryCode: String?
    ) =
        JSONObject().let {
            JSONObject().apply {
                // os_version is cut to its first 20 characters. A null os version, app version or
                // country leaves that key out.
                put("os_version", osVersion?.take(20))
                put("agent_version", appVersionNo)
                put("country", mobileCountryCode)
            }.let { attributes ->
                JSONObject().apply {
                    put("attributes", attributes)
                    put("id", deviceId)
                }.let { data ->
                    it.apply {
                        put("data", data)
                    }
                }
            }
        }

    /**
     * Shape: {data:{attributes:{gdpr_consent}}}. A null consentTime leaves attributes empty.
     */
    fun generateUpdateUserJson(consentTime: String?) =
        JSONObject().let {
            JSONObject().apply {
                put("gdpr_consent", consentTime)
            }.let { attributes ->
                JSONObject().apply {
                    put("attributes", attributes)
                }.let { data ->
                    it.apply {
                        put("data", data)
                    }
                }
            }
        }

    /**
     * Meta, attributes and relationships are built in that order, each passed down through let.
     * The final puts inside the innermost let go to this outer apply's receiver, which is the
     * object returned.
     */
    fun generateTransactionJson(googleEmail: String?, transactionData: TransactionDataHolder) =
        JSONObject().apply {
            JSONObject().apply {
                put("third_party_details", JSONObject().apply {
                    put("package_name", transactionData.packageName)
                    put("purchase_id", transactionData.purchaseSkuId)
                    put("token", transactionData.token)
                })
                // Email is added to meta only when given; the Play purchase details are always
                // present, though org.json drops any of them that are null.
                googleEmail?.let {
                    put("email", it)
                }
            }.let { meta ->
                JSONObject().apply {
                    // The gateway code is fixed, so this builder only describes purchases of that
                    // one kind.
                    put("payment_gateway", "GOOG")
                    put("order_id", transactionData.orderId)
                    put("price", transactionData.price)
                    put("currency", transactionData.currency)
                    put("runtime", transactionData.runtime)
                    put("subscription_type", transactionData.subscriptionType)
                    put("subscription", transactionData.subscription)
                    put("purchase_type", transactionData.purchaseType)
                }.let { attributes ->
                    JSONObject().apply {
                        put("app", JSONObject().apply {
                            put(
                                "data", JSONObject().apply {
                                    put("id", transactionData.appAcronym)
                                    put("type", "apps")
                                })
                        })
                    }.let { relationships ->
                        put("data", JSONObject().apply {
                            put("attributes", attributes)
                            put("relationships", relationships)
                            put("type", "transactions")
                        })
                        put("meta", meta)
                    }
                }
            }
        }

    /**
     * Throws is declared for Java callers. The shape is {data:{relationships:{app:{data:{type,
     * id}}}}}, and the caller picks the type.
     */
    @Throws(JSONException::class)
    fun generateTrialJson(id: String, type: String): JSONObject {
        return JSONObject().apply {
            put(
                "data", JSONObject().apply {
                    put(
                        "relationships", JSONObject().apply {
                            put(
                                "app", JSONObject().apply {
                                    put(
                                        "data", JSONObject().apply {
                                            put("type", type)
                                            put("id", id)
                                        }
                                    )
                                }
                            )
                        }
                    )
                }
            )
        }
    }

    /**
     * Only meta is sent, with send_verify_email set to true; there is no data member.
     */
    fun getConfirmEmailJson() = JSONObject().apply {
        put("meta", JSONObject().apply { put("send_verify_email", true) })
    }

    fun getPingJson(
        deviceId: String
    ) =
        JSONObject()
            .let {
                // Ping carries an empty attributes object, the device id and type "devices".
                JSONObject().apply {
                    put("attributes", JSONObject())
                    put("id", deviceId)
                    put("type", "devices")
                }.let { data ->
                    it.apply {
                        put("data", data)
                    }
                }
            }

    /**
     * The JSON payload structure follows JsonApi - https://jsonapi.org/
     */
    fun createAppEventJson(
        eventType: String, //attribute
        service: String, //attribute
        name: String? = null, //attribute
        params: JSONObject? = null, //attribute
        appInstanceId: String? = null //relationship
    ) =
        JSONObject()
            .let {
                //Data
                JSONObject().apply {
                    //attributes
                    JSONObject().apply {
                        // Name and parameters are optional; event_type and service are always set.
                        name?.let { put("name", it) }
                        params?.let { put("parameters", it) }
                        put("event_type", eventType)
                        put("service", service)
                    }.let { attributesJson ->

                        //relationships
                        appInstanceId?.let { instanceId ->
                            put("relationships", JSONObject().apply {
                                //app-instance
                                put("app-instance", JSONObject().apply {
                                    put("data", JSONObject().apply {
                                        put("id", instanceId)
                                        put("type", "app-instances")
                                    })
                                })
                            })
                        }
                        // Inside these let blocks, put targets the data object from the enclosing
                        // apply. Relationships therefore appear only when appInstanceId is given,
                        // and attributes and type always land in data.
                        put("attributes", attributesJson)
                        put("type", "app-events")
                    }
                }.let { data ->
                    it.apply {
                        // Final shape: {data:{relationships?, attributes, type:"app-events"}},
                        // with no id, because the event is created server-side.
                        put("data", data)
                    }
                }
            }
}
