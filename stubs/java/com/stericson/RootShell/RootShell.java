package com.stericson.RootShell;

// Stand-in for RootShell (com.stericson, served only outside the registries this build uses),
// written from the project's calls: the device counts as rooted when an `su` binary is found in
// one of the folders of the PATH.

import java.io.File;

public class RootShell {

    public static boolean isRootAvailable() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(":")) {
            if (!dir.isEmpty() && new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
