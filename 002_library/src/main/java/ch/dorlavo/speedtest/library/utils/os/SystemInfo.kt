/*
 * Stores raw OS name, version and architecture strings and derives normalized labels from them
 * each time they are read. The OS name is matched by lowercase prefix, and the architecture by
 * exact string. The address width is then derived from the normalized architecture label.
 * Subclasses override the constructor properties, so the getters read the subclass values.
 */
package ch.dorlavo.speedtest.library.utils.os

abstract class SystemInfo(
    open val osName: String,
    open val osVersion: String,
    open val osArchitecture: String,
    open val detailed: Boolean = false
) {

	val classifiedOsName: String
		get() {
			// Branches are tried in order and the first prefix match wins. An unmatched name is
			// returned unchanged, with its original case.
			return when {
				osName.lowercase().startsWith("aix") -> "aix"
				osName.lowercase().startsWith("hpux") -> "hpux"
				// "os400" directly followed by a digit falls through to the remaining checks
				osName.lowercase().startsWith("os400") &&
						(osName.length <= 5 || !Character.isDigit(osName.toCharArray()[5])) -> "os400"
				osName.lowercase().startsWith("linux") -> "linux"
				// Both prefixes collapse to one label, e.g. "Mac OS X" lowercases to "mac os x"
				// and gives "osx".
				osName.lowercase().startsWith("osx") || osName.lowercase().startsWith("mac") -> "osx"
				osName.lowercase().startsWith("freebsd") -> "freebsd"
				osName.lowercase().startsWith("openbsd") -> "openbsd"
				osName.lowercase().startsWith("netbsd") -> "netbsd"
				osName.lowercase().startsWith("solaris") || osName.lowercase().startsWith("sunos") -> "sunos"
				osName.lowercase().startsWith("windows") -> "windows"
				osName.lowercase().startsWith("zos") -> "zos"
				else -> osName
			}
		}

	val classifiedOsArchitecture: String
		get() {
			// Unlike the name check, matching here is exact and case-sensitive, so "AMD64" is not
			// mapped and is returned as given.
			return when (osArchitecture) {
				"x86" -> "x86_32"
				"x64" -> "x86_64"
				"amd64" -> "x86_64"
				"x8664" -> "x86_64"
				"em64t" -> "x86_64"
				"x8632" -> "x86_32"
				"x32" -> "x86_32"
				"ia64" -> "itanium_64"
				"ia64w" -> "itanium_64"
				"itanium64" -> "itanium_64"
				"ia64n" -> "itanium_32"
				"ia32" -> "x86_32"
				"ia32e" -> "x86_64"
				"s390" -> "s390_32"
				"s390x" -> "s390_64"
				"ppc64" -> "ppc_64"
				"ppc64le" -> "ppcle_64"
				"ppc" -> "ppc_32"
				"ppcle" -> "ppcle_32"
				"ppc32" -> "ppc_32"
				"ppc32le" -> "ppcle_32"
				"arm" -> "arm_32"
				"arm32" -> "arm_32"
				"aarch64" -> "aarch_64"
				"riscv" -> "riscv"
				"riscv32" -> "riscv"
				"riscv64" -> "riscv64"
				"riscv128" -> "riscv128"
				"sparc" -> "sparc_32"
				"sparcv9" -> "sparc_64"
				"sparc64" -> "sparc_64"
				"sparc32" -> "sparc_32"
				"mips" -> "mips_32"
				"mipsel" -> "mipsel_32"
				"mips64" -> "mips_64"
				"mips64el" -> "mipsel_64"
				"mips32" -> "mips_32"
				"mips32el" -> "mipsel_32"
				"e2k" -> "e2k"
				"i386" -> "x86_32"
				"i486" -> "x86_32"
				"i586" -> "x86_32"
				"i686" -> "x86_32"
				"loongarch64" -> "loongarch_64"
				else -> osArchitecture
			}
		}

	open val detectedAddressWidth: Int
		get() {
			// Reads the normalized label, so e.g. "amd64" becomes "x86_64" and yields 64; an
			// unknown architecture string gives -1.
			val arch = classifiedOsArchitecture
			return when {
				arch.endsWith("_32") -> 32
				arch.endsWith("_64") -> 64
				// Both "riscv" and "riscv32" classify to "riscv", so both report 32.
				arch == "riscv" -> 32
				arch == "riscv64" -> 64
				arch == "riscv128" -> 128
				arch == "e2k" -> 512
				arch == "loongarch64" -> 64
				else -> -1
			}
		}

	override fun toString(): String {
		// The bracketed name is that of the runtime class, and the derived values are recomputed
		// on every call.
		return "[" + this::class.qualifiedName + "]" +
				" osName = '" + osName + "'" +
				" osVersion = '" + osVersion + "'" +
				" osArchitecture = '" + osArchitecture + "'" +
				" classifiedOsName = '" + classifiedOsName + "'" +
				" classifiedOsArchitecture = '" + classifiedOsArchitecture + "'" +
				" detectedAddressWidth = '" + detectedAddressWidth + "'"
	}
}
