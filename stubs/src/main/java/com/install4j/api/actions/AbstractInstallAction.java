/*
 * Stand-in for com.install4j.api.actions.AbstractInstallAction of the install4j API: the base of an
 * action the installer runs through install(context).
 */
package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;

public abstract class AbstractInstallAction {

	public abstract boolean install(InstallerContext context);
}
