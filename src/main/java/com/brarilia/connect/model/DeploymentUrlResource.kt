/*
 * Specializes Resource for DeploymentUrlAttributes by passing that class to its constructor.
 */
package com.brarilia.connect.model

class DeploymentUrlResource : Resource<DeploymentUrlAttributes>(DeploymentUrlAttributes::class.java)
