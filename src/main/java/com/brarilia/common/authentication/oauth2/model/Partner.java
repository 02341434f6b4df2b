/*
 * Empty JSON:API resource model of type "partners", used as the partner field of the user model.
 */
package com.brarilia.common.authentication.oauth2.model;

import com.brarilia.common.GSONModel;
import com.gustavofao.jsonapi.Annotations.Type;
import com.gustavofao.jsonapi.Models.Resource;

@Type("partners")
public class Partner extends Resource implements GSONModel {

}
