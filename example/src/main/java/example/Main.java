/*
 * Dispatches a command-line subcommand to one of six handlers, each of which reads its input files
 * whole into byte arrays and hands them to the library. The six jobs are: dump an OCSP response
 * and check its signature, verify a signature and write an HTML report, show a PDF in a Swing
 * viewer, render one page to PNG, fill a text form field through an incremental update, and read a
 * registry value through WinTools. main checks only that at least two arguments are present, and
 * each handler reads further positions of args itself. Exit status 2 marks usage errors and 1 a
 * missing form field.
 */
package example;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import welroren.secsignersigg.FormField;
import welroren.secsignersigg.FormTextField;
import welroren.secsignersigg.IncrementalUpdate;
import welroren.secsignersigg.OcspResponse;
import welroren.secsignersigg.OcspResponseSource;
import welroren.secsignersigg.PdfDocument;
import welroren.secsignersigg.PdfRenderer;
import welroren.secsignersigg.SignatureVerifier;
import welroren.secsignersigg.ValidatorFactory;
import welroren.secsignersigg.VerificationResult;
import welroren.secsignersigg.X509CertificateData;
import welroren.windows.WinTools;

/**
 * Runs the library's jobs from the command line.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // Every command needs at least a command name and one operand; with fewer, the usage text
        // is printed and the process exits with status 2.
        if (args.length < 2) {
            System.err.println("usage: ocsp FILE [CERT] | verify FILE|- [CONTENT] [--anchor CERT] [--signer CERT]"
                    + " [--timestamp TST] [--evidence ERS] [--ocsp RESPONSE] | view PDF"
                    + " | print PDF PAGE OUT.png | fill PDF FIELD VALUE OUT.pdf | registry LIB ROOT KEY NAME");
            System.exit(2);
        }
        switch (args[0]) {
            case "ocsp": ocsp(args); break;
            case "verify": verify(args); break;
            case "view": view(args[1]); break;
            // print and fill index args directly, so too few operands end in
            // ArrayIndexOutOfBoundsException rather than the usage text, and a non-numeric page
            // ends in NumberFormatException.
            case "print": print(args[1], Integer.parseInt(args[2]), args[3]); break;
            case "fill": fill(args[1], args[2], args[3], args[4]); break;
            // Long.decode accepts decimal, 0x-prefixed hex or leading-zero octal for the root key,
            // so "0x80000001" and its decimal form give the same value.
            case "registry": registry(args[1], Long.decode(args[2]), args[3], args[4]); break;
            default: System.err.println("unknown command: " + args[0]); System.exit(2);
        }
    }

    /**
     * Every handler reads its files through this, so a missing or unreadable file propagates as an
     * IOException out of main.
     */
    private static byte[] read(String file) throws Exception {
        return Files.readAllBytes(Path.of(file));
    }

    private static void ocsp(String[] args) throws Exception {
        // The signature is checked only when a basic response is present, with the optional third
        // argument as issuer certificate and null otherwise.
        OcspResponse response = new OcspResponse(read(args[1]));
        System.out.println(response.format("", false));
        if (response.getBasicResponse() != null) {
            X509CertificateData issuer = args.length > 2 ? new X509CertificateData(read(args[2])) : null;
            System.out.println("signature valid: " + response.verifySignature(issuer));
        }
    }

    private static void verify(String[] args) throws Exception {
        List<X509CertificateData> anchors = new ArrayList<>();
        List<X509CertificateData> signers = new ArrayList<>();
        byte[] content = null, timestamp = null, ocsp = null;
        byte[][] evidence = null;
        // Options that take a value consume it with ++i. Any other argument is read as the signed
        // content, so a later one replaces an earlier one, as a repeated --timestamp, --evidence
        // or --ocsp does, while --anchor and --signer accumulate.
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--anchor": anchors.add(new X509CertificateData(read(args[++i]))); break;
                case "--signer": signers.add(new X509CertificateData(read(args[++i]))); break;
                case "--timestamp": timestamp = read(args[++i]); break;
                case "--evidence": evidence = new byte[][] {read(args[++i])}; break;
                case "--ocsp": ocsp = read(args[++i]); break;
                default: content = read(args[i]);
            }
        }
        // "-" means no signature file: verify gets null, and the report is named
        // certificate.report.html instead of FILE.report.html.
        byte[] signature = args[1].equals("-") ? null : read(args[1]);
        // ocsp is reassigned in the loop, so it is copied into a final local for the lambda to
        // capture; the source then returns that same response, or null, for whatever certificate
        // it is asked about.
        byte[] response = ocsp;
        OcspResponseSource source = certificate -> response;
        ValidatorFactory factory = new ValidatorFactory(anchors, false, false);
        VerificationResult result = SignatureVerifier.verify(factory, signature, null, new File(args[1]).getName(),
                content, null, null, null, timestamp, evidence, 0, source, false, true, 0, null,
                signers.isEmpty() ? null : signers.toArray(new X509CertificateData[0]), false, null,
                false, false, true, new Date(), null);
        System.out.println("result: " + result.getResult());
        for (Object message : result.getMessages()) {
            System.out.println("  " + message);
        }
        String report = (signature == null ? "certificate" : args[1]) + ".report.html";
        Files.writeString(Path.of(report), SignatureVerifier.generateHtmlReport(result.getReportMessages(), "en"));
        System.out.println("report: " + report);
    }

    private static void view(String pdf) throws Exception {
        PdfRenderer renderer = new PdfRenderer(read(pdf));
        // The renderer is built on the calling thread and the frame on the event dispatch thread;
        // closing the window exits the JVM.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(pdf);
            frame.add(new JScrollPane(renderer));
            frame.setSize(800, 1000);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);
            renderer.setContinuous(true);
        });
    }

    private static void print(String pdf, int page, String png) throws Exception {
        PdfRenderer renderer = new PdfRenderer(read(pdf));
        PageFormat format = renderer.getPageFormat(page);
        // The page size is truncated to whole pixels at one pixel per unit, so a 595.3 x 841.9
        // format gives a 595 x 841 image.
        BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The background is filled with the graphics context's current colour before drawing, and
        // the image is written even when print reports no such page.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        System.out.println("print: " + (renderer.print(g, format, page) == 0 ? "page drawn" : "no such page"));
        g.dispose();
        ImageIO.write(image, "png", new File(png));
    }

    private static void fill(String pdf, String field, String value, String out) throws Exception {
        IncrementalUpdate update = new IncrementalUpdate(new PdfDocument(read(pdf)));
        for (FormField formField : update.getFormFields()) {
            // Only the first text field whose name equals FIELD is set. The update is written and
            // the method returns at once, so any further fields of that name keep their values.
            if (formField instanceof FormTextField && field.equals(formField.getName())) {
                ((FormTextField) formField).setValue(update, value);
                Files.write(Path.of(out), update.toByteArray());
                System.out.println("filled " + field + " into " + out);
                return;
            }
        }
        // This is also reached when a field of that name exists but is not a text field.
        System.err.println("no text field " + field);
        System.exit(1);
    }

    private static void registry(String library, long root, String key, String name) throws Exception {
        WinTools tools = new WinTools(new File(library).getAbsolutePath());
        // The finally block closes the handle even when the query throws; if opening throws, there
        // is no handle and nothing to close.
        long handle = tools.regOpenKeyEx(root, key, 0x20019L);
        try {
            System.out.println(name + " = " + tools.regQueryValueEx(handle, name));
        } finally {
            tools.regCloseKey(handle);
        }
    }
}
