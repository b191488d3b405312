/*
 * Extends the file view with a full component view, passing every file attribute unchanged to
 * FileView and keeping the component as the only added state.
 */
package com.brinorix.sca.scar.server.bom.model;

import com.brinorix.sca.scar.server.component.model.FullComponentView;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;

import java.util.Collection;

public class FullFileView extends FileView {

    /**
     * Can be replaced after construction through setComponent, so it can be filled in once the
     * file fields are built; nothing here rejects null.
     */
    private FullComponentView component;
    
    public FullFileView(String originalId,
                        String id,
                        String name,
                        String path,
                        String sha256,
                        String sha1,
                        String md5,
                        Long size,
                        String version,
                        String comments,
                        String copyright,
                        Collection<LightLicenseView> licenses,
                        FullComponentView component) {
        super(originalId, id, name, path, sha256, sha1, md5, size, version, comments, copyright, licenses);
        this.component = component;
    }

    public void setComponent(FullComponentView component) {
        this.component = component;
    }

    public FullComponentView getComponent() {
        return component;
    }
}
