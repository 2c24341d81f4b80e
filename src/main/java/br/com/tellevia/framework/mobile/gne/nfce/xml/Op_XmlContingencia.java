/*
 * Rewrites a stored NF-e sale XML for contingency emission, builds a QR code URL whose cHashQRCode
 * is a SHA-1 hash over the sale data plus the configured token, and saves the result as
 * EnvioWS.xml. Every configuration value comes from Utils.pesquisarValor using the Context passed
 * to the constructor, so the object must be built with a usable Context before either XML method
 * runs. sepraraInfoXML parses an XML string and copies the emitter CNPJ, series and note number
 * into caller-supplied char buffers. gerarXmlContingencia fills the shared gs_cont template with a
 * note number and series and returns it serialized.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import android.content.Context;
import android.os.Environment;

import br.com.tellevia.framework.mobile.ErroUtils;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.ElementosXMLContingencia;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

import org.jdom2.input.SAXBuilder;

import org.jdom2.output.XMLOutputter;

import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class Op_XmlContingencia {
    /**
     * Shared template reused across gerarXmlContingencia calls, so values set by one call stay in
     * it until the next call overwrites them.
     */
    ElementosXMLContingencia gs_cont = new ElementosXMLContingencia();

    ArrayList<String> retEmit = new ArrayList<String>();
    ArrayList<String> retEnderEmit = new ArrayList<String>();
    ArrayList<String> retDest = new ArrayList<String>();
    ArrayList<String> retEnderDest = new ArrayList<String>();
    ArrayList<String> retDet = new ArrayList<String>();
    ArrayList<String> retImp = new ArrayList<String>();
    ArrayList<String> retPag = new ArrayList<String>();
    ArrayList<String> retIde = new ArrayList<String>();
    ArrayList<String> retInfoAdic = new ArrayList<String>();
    ArrayList<ArrayList<String>> listaPag = new ArrayList<ArrayList<String>>();
    ArrayList<ArrayList<String>> listaVendas = new ArrayList<ArrayList<String>>();

    /**
     * Used by every Utils.pesquisarValor lookup and by the file delete and write calls, and set
     * only by the constructor.
     */
    private Context context;

    /**
     * Reads the sale XML, sets the contingency fields and QR code, and writes EnvioWS.xml. nNFD
     * and sNFD receive the note number and series. Any failure is rethrown as TelleviaException.
     */
    public String lerXMlVendaCont(String nomeArqXMLVenda, char[] nNFD, char[] sNFD, String chaveAcesso)
    {
        String xmlRetorno = "";

        // All getChild lookups pass this default namespace, because children of an NF-e document
        // carry it, and a lookup without it returns null and leads to a NullPointerException
        // further on.
        Namespace InfNFE = Namespace.getNamespace("","http://www.portalfiscal.inf.br/nfe");

        try {
            SAXBuilder builder = new SAXBuilder();
            Document xmlFile;
            // The SD card path is tried first, and any failure to read or parse it falls back to
            // the same file name under the primary external storage directory.
            File arquivo = new File("/storage/extSdCard", nomeArqXMLVenda);
            try {
                xmlFile = builder.build(arquivo);
            } catch(Exception e){
                xmlFile = builder.build(new File(
                        Environment.getExternalStorageDirectory(),
                        nomeArqXMLVenda));
            }

            Element elementRoot = xmlFile.getRootElement();
            Element elementNFe = elementRoot.getChild("infNFe", InfNFE);
            Element elementIde = elementNFe.getChild("ide", InfNFE);

            String chave = "NFe" + chaveAcesso;

            // atualiza o atributo Id do infNFe com a chave de acesso, criando-o se nao existir
            Attribute chaveNode = null;

            // getAttribute is reached only when the element has attributes, so an infNFe with no
            // attributes goes straight to creating Id.
            if (elementNFe.hasAttributes()) {
                chaveNode = elementNFe.getAttribute("Id", Namespace.NO_NAMESPACE);
            }

            if (!(chaveNode == null)) {
                chaveNode.setValue(chave);
            } else {
                chaveNode = new Attribute("Id", chave, Namespace.NO_NAMESPACE);
                elementNFe.setAttribute(chaveNode);
            }

            // Integer division truncates toward zero at each step, so an offset of -10800000 ms
            // becomes -10800 s, then -180 min, then -3 hours.
            int offset = new GregorianCalendar().getTimeZone().getOffset(System.currentTimeMillis());
            int time = offset / 1000;
            time = time / 60;
            int hora = time / 60;

            SimpleDateFormat formatador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // The space between date and time is replaced by "T", and an hour offset of -3
            // formatted with %03d gives "-03", so the value ends in "-03:00".
            String data = formatador.format(new Date(System.currentTimeMillis())).replace(" ", "T") + String.format("%03d", (hora)) + ":00";

            Element elementDhCont = new Element("dhCont",InfNFE);
            Element elementXJust = new Element("xJust",InfNFE);

            // Both new elements are appended after the existing children of ide, with dhCont
            // placed before xJust.
            elementIde.getContent().add(elementDhCont);
            elementIde.getContent().add(elementXJust);

            String cnf = Utils.pesquisarValor("IDE\\cNF",1,context);

            Element elementCnf = elementIde.getChild("cNF",InfNFE);
            elementCnf .setText(cnf);

            elementDhCont .setText(data);
            elementXJust.setText(Utils.pesquisarValor("IDE\\xJust",1,context));
            elementIde.getChild("tpEmis",InfNFE).setText("9");
            // cDV takes the last character of the access key, and an empty key makes substring
            // throw.
            elementIde.getChild("cDV",InfNFE).setText(chaveAcesso.substring(chaveAcesso.length() - 1, chaveAcesso.length()));

            String nNF = Utils.pesquisarValor("IDE\\nNF", 1, context);
            Element elementNnf;
            String numeroNota;
            // With automatic numbering "1", the stored nNF plus one is written ("41" gives "42").
            // Otherwise the stored value is written as is, and leading zeros are lost ("007" gives
            // "7"). A non-numeric value throws and ends up in the TelleviaException.
            if (Utils.pesquisarValor("CONFIGURACAO\\NumeracaoAutomatica", 1, context).equals("1")) {
                elementNnf = elementIde.getChild("nNF", InfNFE);
                numeroNota = "" + (Integer.valueOf(nNF) + 1);
            } else {
                elementNnf = elementIde.getChild("nNF", InfNFE);
                numeroNota = "" + Integer.valueOf(nNF);
            }
            elementNnf.setText(numeroNota);

            // The number is read back from the element just written, so the caller receives the
            // adjusted value and not the raw configuration value.
            char[] nnf = elementIde.getChild("nNF", InfNFE).getText().toCharArray();

            char[] serie = elementIde.getChild("serie", InfNFE).getText().toCharArray();

            Utils.fnCharToChar(nnf, nNFD);
            Utils.fnCharToChar(serie, sNFD);

            Element total =  elementNFe.getChild("total",InfNFE).getChild("ICMSTot",InfNFE);

            // Serialization and accent removal happen before the digest value is extracted, so the
            // hash input uses the accent-free text.
            xmlRetorno = new XMLOutputter().outputString(xmlFile);
            xmlRetorno = Utils.retirarAcentuacao(xmlRetorno);

            String digValue = Utils.tratarDigValue(xmlRetorno);

            String dest = Utils.fnRetornarValorTagXML(xmlRetorno, "dest");
            String xmlDestino = "";
            String dhEmi = "";
            String vNF = "";
            String vICMS = "";
            String digVal = "";
            String idToken = "";
            String token = "";
            String tpAmb = "";
            String urlChave = "";
            String urlFinal = "";
            String cHashQRCode = "";

            // Destination identifier lookup tries CNPJ, then CPF, then idEstrangeiro, and leaves
            // xmlDestino empty when dest contains none of them.
            if (!(dest.isEmpty()) || !(dest.equals(""))){
                if(dest.contains("CNPJ")){
                    xmlDestino = Utils.fnRetornarValorTagXML(dest, "CNPJ");
                }else if(dest.contains("CPF")){
                    xmlDestino = Utils.fnRetornarValorTagXML(dest, "CPF");
                }else if(dest.contains("idEstrangeiro")){
                    xmlDestino = Utils.fnRetornarValorTagXML(dest, "idEstrangeiro");
                }
            }

            dhEmi = elementIde.getChild("dhEmi", InfNFE).getText();
            vNF = total.getChild("vNF", InfNFE).getText();
            vICMS = total.getChild("vICMS", InfNFE).getText();
            idToken = Utils.pesquisarValor("CONFIGURACAO\\IdToken", 1, context);
            token = Utils.pesquisarValor("CONFIGURACAO\\Token", 1, context);
            tpAmb = Utils.pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, context);

            // Each string is turned into hex from its bytes, zero-padded to at least 40 digits:
            // "AB" gives bytes 0x41 0x42, so the result is 36 zeros followed by "4142". An empty
            // string makes the BigInteger constructor throw.
            dhEmi = String.format("%040x",new BigInteger(dhEmi.getBytes()));

            digVal = String.format("%040x",new BigInteger(digValue.getBytes()));

            // This first URL is the hash input only: it appends the token straight after idToken,
            // and it includes cDest only when a destination identifier was found.
            if(!(xmlDestino.isEmpty() || xmlDestino.equals("")))
                urlFinal = "chNFe=" + chaveAcesso + "&nVersao=100&tpAmb=" + tpAmb + "&cDest=" +
                        xmlDestino + "&dhEmi=" + dhEmi +
                        "&vNF=" + vNF + "&vICMS=" + vICMS + "&digVal=" + digVal + "&cIdToken=" + idToken + token;
            else
                urlFinal = "chNFe=" + chaveAcesso + "&nVersao=100&tpAmb=" + tpAmb +
                        "&dhEmi=" + dhEmi +
                        "&vNF=" + vNF + "&vICMS=" + vICMS + "&digVal=" + digVal + "&cIdToken=" + idToken + token ;

            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(urlFinal.getBytes());

                byte digest[] = messageDigest.digest();

                // Each byte is masked to 0..255 and padded to two lowercase hex digits, so the
                // 20-byte SHA-1 digest yields 40 characters.
                for (int i = 0; i < digest.length; i++) {
                    String h = Integer.toHexString(0xFF & digest[i]);
                    while (h.length() < 2) {
                        h = "0" + h;
                    }
                    cHashQRCode += h;
                }
            } catch (NoSuchAlgorithmException exception) {
                // sem o algoritmo, o texto original fica no lugar do hash
                cHashQRCode = urlFinal;
                exception.printStackTrace();
            }

            String uf = Utils.pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, context);
            String chaveUrl;
            // tpAmb "1" selects the production URL key for the emitter UF and "2" the homologation
            // key. Any other value passes the fixed string in the else branch as the lookup key.
            if (tpAmb.equals("1"))
                chaveUrl = "URLS\\" + uf + "\\Producao";
            else if (tpAmb.equals("2"))
                chaveUrl = "URLS\\" + uf + "\\Homologacao";
            else
                chaveUrl = "https://simula.invoicy.com.br/awsrecepcaonfce.aspx?wsdl";
            urlChave = Utils.pesquisarValor(chaveUrl, 1, context);

            // The published URL repeats the hashed fields after the looked-up base and "?", but
            // leaves out the token, which only enters through cHashQRCode.
            if(!(xmlDestino.isEmpty() || xmlDestino.equals("")))
                urlFinal = urlChave + "?chNFe=" + chaveAcesso + "&nVersao=100&tpAmb=" + tpAmb + "&cDest=" +
                        xmlDestino + "&dhEmi=" + dhEmi +
                        "&vNF=" + vNF + "&vICMS=" + vICMS + "&digVal=" + digVal + "&cIdToken=" + idToken;
            else
                urlFinal = urlChave + "?chNFe=" + chaveAcesso + "&nVersao=100&tpAmb=" + tpAmb +
                        "&dhEmi=" + dhEmi +
                        "&vNF=" + vNF + "&vICMS=" + vICMS + "&digVal=" + digVal + "&cIdToken=" + idToken;

            urlFinal += "&cHashQRCode=" + cHashQRCode;

            // CDATA keeps the "&" separators literal inside the XML text.
            String QRCODE = "<infNFeSupl><qrCode><![CDATA[" + urlFinal + "]]></qrCode></infNFeSupl>";

            // Every "</NFe>" occurrence in the string gets the block inserted before it, so the
            // supplement sits just before the closing NFe tag.
            xmlRetorno = xmlRetorno.replace("</NFe>", QRCODE + "</NFe>");

            // The old file is deleted before the new one is generated, so EnvioWS.xml holds only
            // the latest result.
            Utils.apagarArquivo("EnvioWS.xml", context);
            Utils.gerarArquivo(xmlRetorno, "EnvioWS.xml", context);

            return xmlRetorno;

        } catch (Exception e) {
            throw new TelleviaException(ErroUtils.montarMensagem(e,
                    new StringBuilder("Erro ao atualizar/inserir tags de contingencia xml de venda: ")));
        }

    }

    /**
     * Only the part before the first carriage return is parsed, so anything after it is dropped.
     * Any missing element or parse error is rethrown as TelleviaException.
     */
    public void sepraraInfoXML(String xmlVenda, char[] cnpj, char[] serie, char[] nNF)
    {
        Namespace InfNFE = Namespace.getNamespace("","http://www.portalfiscal.inf.br/nfe");

        try {
            SAXBuilder builder = new SAXBuilder();

            // Analisar o arquivo xml
            int topPosAux = xmlVenda.indexOf("\r");

            if (topPosAux != -1)
            {
                xmlVenda = xmlVenda.substring(0,topPosAux);
            }

            Document xmlFile = builder.build(new StringReader(xmlVenda));


            Element elementRoot = xmlFile.getRootElement();
            Element elementNFe = elementRoot.getChild("infNFe", InfNFE);

            Element elementIde = elementNFe.getChild("ide",InfNFE);
            Element elementEmit = elementNFe.getChild("emit",InfNFE);
            char[] cnpjAux = elementEmit.getChild("CNPJ",InfNFE).getText().toCharArray();
            char[] serieAux = elementIde.getChild("serie",InfNFE).getText().toCharArray();
            char[] nnfAux = elementIde.getChild("nNF",InfNFE).getText().toCharArray();
            // The caller's buffers receive the values in the order note number, series, then
            // emitter CNPJ.
            Utils.fnCharToChar(nnfAux,nNF);
            Utils.fnCharToChar(serieAux,serie);
            Utils.fnCharToChar(cnpjAux,cnpj);

        }catch(Exception e)
        {
            throw new TelleviaException(ErroUtils.montarMensagem(e,
                    new StringBuilder("Erro ao efetuar a leitura do XML de envio: ")));
        }
    }

    /**
     * The context is kept for all later configuration lookups and file operations.
     */
    public Op_XmlContingencia(Context ctx) {
        this.context = ctx;
    }

    public String gerarXmlContingencia(String xNFe, String serie) {
        Document doc = new Document();

        try{
            // If binding the template fails, a fresh unbound instance replaces it, and its nNF and
            // serie elements are then set as usual.
            gs_cont.vinculaXml();
        }catch(Exception ex) {
            gs_cont = new ElementosXMLContingencia();
        }

        // Both values are trimmed, so surrounding whitespace from the caller never reaches the
        // XML.
        gs_cont.nNF.setText(xNFe.trim());
        gs_cont.serie.setText(serie.trim());

        XMLOutputter outputter = new XMLOutputter();

        // A clone is set as root because JDOM rejects an element that already has a parent, so
        // reusing gs_cont.NFe directly would fail on the second call.
        return outputter.outputString(doc.setRootElement(gs_cont.NFe.clone()));
    }

}
