/*
 * Represents an opened project as nothing more than its folder. Its Lookup is empty, so the
 * project offers NetBeans no extra services of its own.
 */
package com.zenridor.core.project;

import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.util.Lookup;

/**
 * A web project: a folder holding project.udw.
 */
public class UDWProject implements Project {

    private final FileObject projectDirectory;

    public UDWProject(FileObject projectDirectory) {
        this.projectDirectory = projectDirectory;
    }

    @Override
    public FileObject getProjectDirectory() {
        return projectDirectory;
    }

    @Override
    public Lookup getLookup() {
        return Lookup.EMPTY;
    }
}
