/*
 * Stand-in for com.install4j.api.context.InstallerContext of the install4j API: the context the
 * installer hands to an install action.
 */
package com.install4j.api.context;

public interface InstallerContext {
}
