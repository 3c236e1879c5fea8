/*
 * Compares the running package name with six package names from GlobalConfig in turn; every
 * matching branch body is empty, so no per-package setting is applied.
 */
package de.ixvolio.pdf2app.helpers;

import de.ixvolio.pdf2app.config.GlobalConfig;

public class AppConfigHelper {
	public static void init () {
		// The first equal name ends the chain, and an unmatched name falls through with no else
		// branch.
		if (GlobalConfig.getPackageName().equals(GlobalConfig.getPackageAppwerkstatt())) {

		} else if (GlobalConfig.getPackageName().equals(GlobalConfig.getPackageAutomotiveNow())) {

		} else if (GlobalConfig.getPackageName().equals(GlobalConfig.getPackageBbt())) {

		} else if (GlobalConfig.getPackageName().equals(GlobalConfig.getPackageHaikeStrate())) {

		} else if (GlobalConfig.getPackageName().equals(GlobalConfig.getPackageVnp())) {

		} else if (GlobalConfig.getPackageName().equals(GlobalConfig.getPackageVrm())) {

		}
	}
}
