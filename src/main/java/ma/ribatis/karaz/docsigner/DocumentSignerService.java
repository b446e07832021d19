/*
 * Runs a desktop signing agent that claims a local port so only one copy runs, starts the notifier
 * and local server and, in asynchronous mode, polls forever. Each pass of that loop may sign a
 * configured test PDF on request. Unless halted, it then runs a batch that fetches the documents
 * waiting for this signer, downloads each PDF, signs it with the key from the configured key
 * store, uploads the result and triggers the server process. An instance must pass init before it
 * signs, because init fills the key store, provider, key, chain and signing texts that both paths
 * read. The flags checkSignature and halt on DeskTopNotifier steer the loop between passes.
 */
package ma.ribatis.karaz.docsigner;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.MakeSignature.CryptoStandard;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.ProviderDigest;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import ma.ribatis.karaz.desktop.DeskTopNotifier;
import ma.ribatis.karaz.desktop.HttpFiles;
import ma.ribatis.karaz.lightserver.LocalSignServer;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class DocumentSignerService {
    static Logger logger = Logger.getLogger(DocumentSignerService.class);
    // held for the life of the program: a collected socket would free the lock port
    private static Socket portLockSocket;

    /**
     * Key material and provider are reloaded by each call to init and read by every sign call made
     * from this instance.
     */
    private KeyStore ks;
    private Provider provider;
    private String alias;
    private PrivateKey pk;
    private Certificate[] chain;
    /**
     * Pause in milliseconds between loop passes; init replaces it with the configured value, and a
     * failed pass waits five times this long on top.
     */
    private long restTime = 60000l;// one minut

    private String signerLogin;
    private String reason;
    private String location;

    /**
     * Opens src, creates dest and places a visible signature in one of two places: the configured
     * named field when inField is true and one is configured, otherwise a fixed box on page 1. It
     * adds the optional stamp image and the layer-2 text, then signs through the named provider.
     * Passing null for the CRL, OCSP and timestamp clients leaves those out, and an estimated size
     * of 0 lets iText size the signature itself.
     */
    public static void sign(String src, String dest, Certificate[] chain, PrivateKey pk, String digestAlgorithm,
            String provider, CryptoStandard subfilter, String reason, String location, boolean inField)
                    throws Exception {
        logger.info("sign src=" + src + "   digestAlgorithm=" + digestAlgorithm);

        PdfReader reader = new PdfReader(src);
        FileOutputStream os = new FileOutputStream(dest);
        // The '\0' version argument keeps the PDF version of the source file.
        PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');

        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

        appearance.setReason(reason);
        appearance.setLocation(location);

        if (inField && PropertiesLoader.getSignatureField() != null) {
            appearance.setVisibleSignature(PropertiesLoader.getSignatureField());

        } else {
            // Box from (36,748) to (144,780) in points, 108 wide and 32 high, on page 1 in a new
            // field named sig.
            appearance.setVisibleSignature(new Rectangle(36, 748, 144, 780), 1, "sig");
        }

        Image imageBG = null;
        try {
            // The stamp is read from the classpath root; if it is absent, the signature has no
            // image, and a read error is only logged so signing still goes on.
            InputStream in = PropertiesLoader.class.getResourceAsStream("/stamp.png");
            if (in != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                IOUtils.copy(in, baos);
                in.close();
                imageBG = Image.getInstance(baos.toByteArray());
            }
        } catch (Exception e) {
            logger.error("Error in get ImageBG", e);
        }

        if (imageBG != null) {
            appearance.setImage(imageBG);
        }

        appearance.setLayer2Text(PropertiesLoader.getLayer2text());

        ExternalDigest digest = new ProviderDigest(provider);

        ExternalSignature signature = new PrivateKeySignature(pk, digestAlgorithm, provider);
        MakeSignature.signDetached(appearance, digest, signature, chain, null, null, null, 0, subfilter);
    }

    /**
     * Loads the key store of the configured type with a null stream and password, then reads the
     * key and chain under the configured alias, also with a null password. It returns false when
     * the alias, the key or the signer login is missing, keeping any fields already set. Key store
     * exceptions propagate to the caller.
     */
    public boolean init()
            throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException,
            IOException {

        ks = KeyStore.getInstance(PropertiesLoader.getKeyStore());

        ks.load(null, null);

        provider = ks.getProvider();

        logger.info("ks=" + ks.getType() + "  " + ks + " ks.getProvider=" + provider);

        alias = PropertiesLoader.getAlias();
        if (alias == null) {
            logger.info("the property 'karaz.docsigner.key.alias' is not defined in configuration file...");
            return false;
        }
        pk = (PrivateKey) ks.getKey(alias, null);

        if (pk == null) {
            DeskTopNotifier.notifyWarn(DeskTopNotifier.PRIVATE_KEY_ERROR, alias);
            logger.warn("no private key found for " + alias + " in the key store " + ks.getType());
            return false;
        }

        logger.info("pk.getAlgorithm()=" + pk.getAlgorithm());

        chain = ks.getCertificateChain(alias);

        // Refreshed on each init that gets this far, so the loop uses the configured pause from
        // the first batch or check on.
        restTime = PropertiesLoader.getRestTime();

        signerLogin = PropertiesLoader.getSignerLogin();
        if (signerLogin == null) {
            logger.info("the property 'karaz.server.signerLogin' is not defined in configuration file...");
            return false;
        }

        reason = PropertiesLoader.getReason();
        location = PropertiesLoader.getLocation();

        return true;
    }

    /**
     * Never returns. After a one-second pause it repeats three steps: run a requested check, run a
     * batch unless halted, then sleep restTime.
     */
    public void start() {
        DeskTopNotifier.init();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        while (true) {

            try {
                if (DeskTopNotifier.checkSignature) {
                    try {

                        // The flag is cleared before the call, so one request gives one check even
                        // when the check throws.
                        DeskTopNotifier.checkSignature = false;
                        checkSignature();
                    } catch (Exception e) {
                        logger.error("ERROR IN checkSignature ", e);
                    }
                }
                if (!DeskTopNotifier.halt) {
                    int dones = runWorkBatch();
                    logger.info("dones =" + dones);

                }
            } catch (Throwable e) {
                logger.error("ERROR IN runWorkBatch ", e);
                try {
                    // With the default 60000 ms this adds 300000 ms, so a failed pass is followed
                    // by six minutes of waiting in all.
                    Thread.sleep(5 * restTime);
                } catch (InterruptedException e1) {
                }
            }

            try {
                Thread.sleep(restTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Signs the configured test PDF into a sibling file and opens it in the default viewer when
     * the desktop allows it. A missing test file or a signing exception ends in a CHECK_ERROR
     * notice. A failed init or a failed open of the result only logs.
     */
    public void checkSignature() {
        logger.info("starting new checkSignature...");

        File pdfToSign = PropertiesLoader.getCheckSignPDF();
        if (pdfToSign == null) {
            DeskTopNotifier.notifyError(DeskTopNotifier.CHECK_ERROR);
            return;
        }

        logger.info("pdfToSign=" + pdfToSign);
        // Every ".pdf" in the name is replaced, so report.pdf becomes
        // report-checkSign-<millis>.pdf.
        File signedPdf = new File(pdfToSign.getParentFile(),
                pdfToSign.getName().replace(".pdf", "-checkSign-" + new java.util.Date().getTime() + ".pdf"));
        logger.info("signedPdf=" + signedPdf);
        try {

            boolean signerConfig = false;
            try {
                signerConfig = init();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (!signerConfig) {
                logger.info("Error in signer config...");
                return;
            }

            // inField is false, so the check always uses the fixed box rather than the configured
            // field.
            sign(pdfToSign.getAbsolutePath(), signedPdf.getAbsolutePath(), chain, pk, "SHA-256", provider.getName(),
                    CryptoStandard.CMS, reason, location, false);

            if (Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().open(signedPdf);
                    return;
                } catch (IOException ex) {
                    logger.error("Erron on opening licence file", ex);
                }
            }

            return;
        } catch (GeneralSecurityException e) {
            logger.error("Error in sign method 1", e);
        } catch (IOException e) {
            logger.error("Error in sign method 2", e);
        } catch (DocumentException e) {
            logger.error("Error in sign method 3", e);
        } catch (Exception e) {
            logger.error("Error in sign method 4", e);
        }

        DeskTopNotifier.notifyError(DeskTopNotifier.CHECK_ERROR);
    }

    /**
     * Returns -1 when the search call fails and 0 when nothing is waiting or init fails; otherwise
     * it returns the number of documents fully processed. A document counts only after download,
     * sign, upload and trigger all succeed. A failing step logs, may notify, and moves on to the
     * next entry, so one bad entry never stops the batch.
     */
    public int runWorkBatch() {
        logger.info("starting new workbatch...");

        File workDir = PropertiesLoader.getWorkDir();

        ArrayList<TreeMap<String, String>> waitingList = NRWaitingESign.searchNR();

        if (waitingList == null) {
            logger.warn("Error in search service...");
            return -1;
        }

        // Only the first entry is inspected here; an empty first entry is taken as no work even if
        // later entries exist.
        if (waitingList.isEmpty() || waitingList.get(0) == null || waitingList.get(0).isEmpty()) {
            logger.info("No Document to sign...");
            return 0;
        }

        // init runs once per batch and only when there is work, so the key store is reopened for
        // every batch.
        boolean signerConfig = false;
        try {
            signerConfig = init();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (!signerConfig) {
            logger.info("Error in signer config...");
            return 0;
        }
        int dones = 0;
        // Counts non-empty entries attempted, so handled minus dones is reported as the failure
        // count.
        int handled = 0;
        for (TreeMap<String, String> nrData : waitingList) {
            if (nrData == null || nrData.isEmpty())
                continue;

            try {
                handled++;

                logger.info("Handling NR " + nrData);

                String nrRef = nrData.get("reference");

                String doid = nrData.get("dataObjectId");
                String aiId = nrData.get("aiId");

                String processId = nrData.get("processId");

                String cat = "N.R";

                String fileId = nrData.get("fileId");

                // Slashes in the reference become underscores, so reference A/12 with fileId 7
                // gives A_12_7.pdf in workDir.
                File srcFile = new File(workDir, nrRef.replace("/", "_") + "_" + fileId + ".pdf");

                // Skips any name that resolves outside workDir or to workDir itself, such as a
                // fileId containing ../ segments.
                if (!isInside(workDir, srcFile)) {
                    logger.warn("Invalid file name for NR " + nrRef + " fileId=" + fileId);
                    continue;
                }

                String downloadAddress = PropertiesLoader.getDownloadUrl(fileId);

                File pdfToSign = HttpFiles.download(downloadAddress, srcFile);

                // A file under 10 bytes is treated as a failed download.
                if (pdfToSign == null || pdfToSign.length() < 10) {
                    logger.warn("Error in downloding " + downloadAddress);
                    DeskTopNotifier.notify(DeskTopNotifier.DOWNLOAD_ERROR);
                    continue;
                }

                // The output sits next to the download, so A_12_7.pdf is signed into
                // A_12_7-signed.pdf.
                File signedPdf = new File(workDir, srcFile.getName().replace(".pdf", "-signed.pdf"));

                try {
                    sign(pdfToSign.getAbsolutePath(), signedPdf.getAbsolutePath(), chain, pk, "SHA-256",
                            provider.getName(), CryptoStandard.CMS, reason, location, true);

                } catch (GeneralSecurityException e) {
                    logger.error("Error in sign method 1", e);
                    continue;
                } catch (IOException e) {
                    logger.error("Error in sign method 2", e);
                    continue;
                } catch (DocumentException e) {
                    logger.error("Error in sign method 3", e);
                    continue;
                } catch (Exception e) {
                    logger.error("Error in sign method 4", e);
                    continue;
                }

                String uploadUrl = PropertiesLoader.getUploadUrl();
                // Every upload uses category N.R, and the fileId the server returns is what the
                // trigger call passes on.
                TreeMap<String, String> uploadRes = HttpFiles.uploadFile(signedPdf, uploadUrl, doid, cat);

                if (uploadRes == null || !uploadRes.containsKey("fileId")) {
                    logger.warn("Error in uploading " + uploadUrl + " doid=" + doid + " cat=" + cat + " >>"
                            + uploadRes);
                    DeskTopNotifier.notify(DeskTopNotifier.UPLOAD_ERROR);
                    continue;
                }

                ArrayList<TreeMap<String, String>> triggerResult = NRWaitingESign.triggerProcess(doid, processId, aiId,
                        uploadRes.get("fileId"), nrRef);
                logger.info("triggerResult=" + triggerResult);
                // Success requires the first line of the reply to hold result=ok.
                if (triggerResult == null || triggerResult.isEmpty() || !triggerResult.get(0).containsKey("result")
                        || !"ok".equals(triggerResult.get(0).get("result"))) {
                    logger.warn("Error in triggering NR process " + uploadUrl + " doid=" + doid + " processId="
                            + processId + " aiId=" + aiId + "\n" + triggerResult);
                    if (triggerResult != null && !triggerResult.isEmpty()) {
                        logger.warn("triggerResult.get(0)=" + triggerResult.get(0));
                    }
                    DeskTopNotifier.notify(DeskTopNotifier.TRIGGERING_ERROR);
                    continue;
                }

            } catch (Throwable e) {
                e.printStackTrace();
                continue;
            }
            dones++;
        }

        // The stats notice appears only when at least one document succeeded; a batch where every
        // entry fails shows only the per-step notices.
        if (dones > 0) {
            DeskTopNotifier.notifyStat(DeskTopNotifier.JOB_DONE, dones, handled - dones);
        }

        return dones;

    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, and a null base
     * stands for the working directory. The base itself gives false. Path.startsWith matches whole
     * name elements, so /work2/x is not inside /work.
     */
    public static boolean isInside(File base, File file) throws IOException {
        File root = (base != null ? base : new File("")).getCanonicalFile();
        File target = file.getCanonicalFile();
        return !target.equals(root) && target.toPath().startsWith(root.toPath());
    }

    /**
     * Binding a socket to the lock port fails while another process holds it; on failure a dialog
     * is shown and nothing is started. Otherwise it starts the notifier and local server, and in
     * asynchronous mode it enters start, which never returns.
     */
    public static void main(String[] args) {

        int portLock = PropertiesLoader.getPortLock();

        try {
            portLockSocket = new Socket();
            portLockSocket.bind(new InetSocketAddress("localhost", portLock));

        } catch (Exception e) {
            logger.error("Error in binding to " + portLock + " . May be an other instance is running", e);
            logger.info("Sorry! I will exit...");

            JOptionPane.showMessageDialog(null, "Error in binding to " + portLock
                    + " . May be an other instance ok Karaz E-sign is running on the same port number!", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            e.printStackTrace();
            return;
        }

        DeskTopNotifier.init();
        LocalSignServer.runServer();
        if (PropertiesLoader.supportAsynchronouse()) {

            DocumentSignerService dss = new DocumentSignerService();
            dss.start();
        }
    }

    /**
     * Signs a fixed test file into a copy named with the current millis, with reason test and
     * location casa, without checking what init returned.
     */
    public static void main2(String[] args) throws Exception {
        Date now = new Date();

        String src = "c:/work/test/testSrc.pdf";
        String dest = "c:/work/test/testDST-" + now.getTime() + ".pdf";

        DocumentSignerService dss = new DocumentSignerService();
        dss.init();

        sign(src, dest, dss.chain, dss.pk, "SHA-256", dss.provider.getName(), CryptoStandard.CMS, "test", "casa", false);
    }

}
