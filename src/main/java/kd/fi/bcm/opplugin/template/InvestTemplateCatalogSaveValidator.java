/*
 * Reuses the catalog save checks against the bcm_invtemplatecatalog entity.
 */
package kd.fi.bcm.opplugin.template;

public class InvestTemplateCatalogSaveValidator extends TemplateCatalogSaveValidator {

    @Override
    public String getEntityKey() {
        return "bcm_invtemplatecatalog";
    }
}
