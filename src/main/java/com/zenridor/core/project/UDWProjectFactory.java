/*
 * Registered through ServiceProvider so that the NetBeans ProjectManager asks it about folders. A
 * folder counts as a project when it directly contains the file named by
 * TransferUtil.PROJECT_FILE_NAME, and loading then wraps that folder in a new UDWProject. Saving
 * writes nothing.
 */
package com.zenridor.core.project;

import com.zenridor.comm.transfer.TransferUtil;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;
import org.openide.util.lookup.ServiceProvider;

/**
 * Opens the folders that hold project.udw as UDWProjects.
 */
@ServiceProvider(service = ProjectFactory.class)
public class UDWProjectFactory implements ProjectFactory {

    @Override
    public boolean isProject(FileObject projectDirectory) {
        return projectDirectory.getFileObject(TransferUtil.PROJECT_FILE_NAME) != null;
    }

    @Override
    public Project loadProject(FileObject projectDirectory, ProjectState state) {
        return isProject(projectDirectory) ? new UDWProject(projectDirectory) : null;
    }

    @Override
    public void saveProject(Project project) {
    }
}
