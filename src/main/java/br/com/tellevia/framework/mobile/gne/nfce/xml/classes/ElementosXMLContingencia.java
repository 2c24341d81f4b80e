package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

import org.jdom2.Element;
import org.jdom2.Namespace;

import java.util.Arrays;

/**
 * The elements of the contingency XML, in the NFe namespace.
 */
public class ElementosXMLContingencia {
    private static final Namespace NS = Namespace.getNamespace("", "http://www.portalfiscal.inf.br/nfe");

    public Element NFe = new Element("NFe", NS);
    public Element infNFe = new Element("infNFe", NS);
    public Element ide = new Element("ide", NS);
    public Element nNF = new Element("nNF", NS);
    public Element serie = new Element("serie", NS);

    /**
     * Links the elements into NFe > infNFe > ide > nNF, serie; linking again gives the same tree.
     */
    public void vinculaXml() {
        NFe.setContent(infNFe);
        infNFe.setContent(ide);
        ide.setContent(Arrays.asList(nNF, serie));
    }
}
