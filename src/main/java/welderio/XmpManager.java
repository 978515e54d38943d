package welderio;

import com.adobe.internal.xmp.XMPConst;
import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.PropertyOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;

/**
 * Reads a JPEG's XMP packet, sets creator, rights and price in it, and writes it back into the
 * same file, keeping the image and every other property.
 */
public class XmpManager {

    /**
     * The price has no standard property, so it lives in a namespace of this plug-in's own.
     */
    public static final String NS_WELDERIO = "http://ns.welderio/1.0/";

    private final File file;
    private final XMPMeta meta;

    public XmpManager(File file) throws IOException, XMPException {
        this.file = file;
        XMPMetaFactory.getSchemaRegistry().registerNamespace(NS_WELDERIO, "welderio");
        String xml = Imaging.getXmpXml(file);
        meta = xml == null ? XMPMetaFactory.create() : XMPMetaFactory.parseFromString(xml);
    }

    public void setCreator(String creator) throws XMPException {
        meta.deleteProperty(XMPConst.NS_DC, "creator");
        meta.appendArrayItem(XMPConst.NS_DC, "creator", new PropertyOptions().setArrayOrdered(true), creator, null);
    }

    public void setRights(String rights) throws XMPException {
        meta.setLocalizedText(XMPConst.NS_DC, "rights", XMPConst.X_DEFAULT, XMPConst.X_DEFAULT, rights);
    }

    public void setPrice(String price) throws XMPException {
        meta.setProperty(NS_WELDERIO, "price", price);
    }

    public void save() throws IOException, XMPException {
        byte[] jpeg = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JpegXmpRewriter().updateXmpXml(jpeg, out, XMPMetaFactory.serializeToString(meta, null));
        Files.write(file.toPath(), out.toByteArray());
    }
}
