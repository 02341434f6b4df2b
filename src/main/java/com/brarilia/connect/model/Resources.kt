/*
 * Builds each model resource through a small DSL: every function creates a fresh instance with its
 * no-argument constructor, runs the caller's lambda with that instance as receiver, and returns
 * the same instance. Nothing is cached or shared between calls, so two calls never return the same
 * object. No call order is required. The returned resource holds whatever the lambda set on it and
 * nothing more.
 */
package com.brarilia.connect.model

// DSL builder for definining all resource from one place.
object Resources {

    /**
     * Kotlin's also returns its receiver, not the lambda's result, so the setup block only
     * configures the user. For example, user { } gives back an unconfigured UserResource.
     */
    fun user(setup: UserResource.() -> Unit): UserResource {
        return UserResource().also { user ->
            setup(user)
        }
    }

    fun device(setup: DeviceResource.() -> Unit): DeviceResource {
        return DeviceResource().also { device ->
            setup(device)
        }
    }

    fun appInstance(setup: AppInstanceResource.() -> Unit): AppInstanceResource {
        return AppInstanceResource().also { appInstance ->
            setup(appInstance)
        }
    }

    fun action(setup: ActionResource.() -> Unit): ActionResource {
        return ActionResource().also { action ->
            setup(action)
        }
    }

    fun deviceLocation(setup: DeviceLocationResource.() -> Unit): DeviceLocationResource {
        return DeviceLocationResource().also { deviceLocation ->
            setup(deviceLocation)
        }
    }

    fun transaction(setup: TransactionResource.() -> Unit): TransactionResource {
        return TransactionResource().also { transaction ->
            setup(transaction)
        }
    }

    fun appEvent(setup: AppEventResource.() -> Unit): AppEventResource {
        return AppEventResource().also { appEvent ->
            setup(appEvent)
        }
    }

    /**
     * This function is named deployment, but the type it builds is DeploymentUrlResource.
     */
    fun deployment(setup: DeploymentUrlResource.() -> Unit): DeploymentUrlResource {
        return DeploymentUrlResource().also { deployment ->
            setup(deployment)
        }
    }

    fun license(setup: LicenseResource.() -> Unit): LicenseResource {
        return LicenseResource().also { license ->
            setup(license)
        }
    }
}
