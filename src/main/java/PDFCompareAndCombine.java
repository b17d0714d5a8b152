/*
 * Compares each PDF in an old folder with the same-named PDF in a new folder, page by page, by
 * rendering both pages to equal-sized RGB images and counting differing pixels. PDFmain drives the
 * run: it lists the old folder, renders and compares every page of each old document, and for
 * pages below 99 percent similarity appends an entry to results.xml in the working directory and
 * writes a red-marked comparison PNG. When the third argument asks for it, it also writes a merged
 * PDF that interleaves the old and new pages. saveResults and closeXML share the XML file, and
 * closeXML must run last to close its root element.
 */
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public class PDFCompareAndCombine {

    /**
     * Base name of the results file, read as ./results.xml by PDFmain, saveResults and closeXML.
     */
    private static String outputFile = "results";
    /**
     * Every rendered page and comparison image has this size, so comparePNG can read the same
     * 1200x1400 region from both images.
     */
    private static final int IMG_WIDTH = 1200;
    private static final int IMG_HEIGHT = 1400;
    /**
     * Set by PDFmain on each run from its create argument.
     */
    private static boolean createPDF = false;

    /**
     * The ampersand is replaced first; otherwise the ampersands in entities added later would be
     * escaped again, turning "<" into "&amp;lt;".
     */
    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Only the name is escaped, since it goes into an attribute; the caller passes the errors text
     * as plain element content.
     */
    private static void saveResults(String fileName, String errors) throws IOException {
        // File Writing
        File xml = new File("." + File.separator + outputFile + ".xml");

        // The first saved page of a run creates the file with the declaration and opening root
        // tag, and later pages append to it.
        if (!xml.exists()) {
            BufferedWriter writer = new BufferedWriter(new FileWriter(xml));
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<FileComparison>\n");
            writer.write("\t<Document Name = \"" + escapeXml(fileName) + "\">\n");
            writer.write("\t\t<Errors>\n" + errors + "\t\t</Errors>\n");
            writer.write("\t</Document>\n");
            writer.close();
        } else {
            BufferedWriter writer = new BufferedWriter(new FileWriter(xml, true));
            writer.write("\t<Document Name = \"" + escapeXml(fileName) + "\">\n");
            writer.write("\t\t<Errors>\n" + errors + "\t\t</Errors>\n");
            writer.write("\t</Document>\n");
            writer.close();
        }
    }

    /**
     * The output is well-formed only once this appends the closing root tag after every
     * saveResults call. When no page was saved, it writes the header and an empty root.
     */
    private static void closeXML() throws IOException {
        // File Writing
        File xml = new File("." + File.separator + outputFile + ".xml");
        String header = xml.exists() ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FileComparison>\n";
        BufferedWriter writer = new BufferedWriter(new FileWriter(xml, true));
        writer.write(header + "</FileComparison>");
        writer.close();
    }

    // render the pdf page into an image
    private static BufferedImage getBufferedImageForPage(PDFPage page) {
        if (page == null) {
            // The new document has no such page: it is compared as an all-black page.
            return new BufferedImage(IMG_WIDTH, IMG_HEIGHT, BufferedImage.TYPE_INT_RGB);
        }
        // The clip is the page's bounding box in whole points, truncated, rendered into the full
        // 1200x1400 target.
        Rectangle rect = new Rectangle(0, 0,
                (int) page.getBBox().getWidth(),
                (int) page.getBBox().getHeight());
        BufferedImage bufferedImage = new BufferedImage(IMG_WIDTH, IMG_HEIGHT,
                BufferedImage.TYPE_INT_RGB);
        Image image = page.getImage(IMG_WIDTH, IMG_HEIGHT, rect, null, true, true);
        Graphics2D bufImageGraphics = bufferedImage.createGraphics();
        bufImageGraphics.drawImage(image, 0, 0, null);

        return bufferedImage;
    }

    /**
     * RandomAccessFile throws FileNotFoundException when the path is absent, so an old PDF with no
     * counterpart in the new folder ends the whole run here.
     */
    private static PDFFile getPDFFile(String path) throws FileNotFoundException, IOException {
        File pdf1File = new File(path);
        RandomAccessFile raf1 = new RandomAccessFile(pdf1File, "r");
        FileChannel channel1 = raf1.getChannel();
        ByteBuffer buf1 = channel1.map(FileChannel.MapMode.READ_ONLY, 0, channel1.size());
        // The mapping stays valid once the file is closed.
        raf1.close();
        PDFFile pdf1 = new PDFFile(buf1);
        return pdf1;
    }

    /**
     * Result of comparePNG: a similarity from 0 to 100 and an image showing where the pages
     * differ.
     */
    private static class PNGDiff {

        private double similarityPercentage;
        private BufferedImage comparisonImage;

        public PNGDiff(double similarityPercentage, BufferedImage comparisonImage) {
            this.similarityPercentage = similarityPercentage;
            this.comparisonImage = comparisonImage;
        }

        public double getSimilarityPercentage() {
            return this.similarityPercentage;
        }

        public BufferedImage getComparisonImage() {
            return this.comparisonImage;
        }
    }

    /**
     * Matching pixels are copied unchanged and differing ones are recoloured, so the comparison
     * image keeps the page and marks changes.
     */
    private static PNGDiff comparePNG(BufferedImage oldPNG, BufferedImage newPNG) {
        int[] imgOldPix = oldPNG.getRGB(0, 0, IMG_WIDTH, IMG_HEIGHT, null, 0, IMG_WIDTH);
        int[] imgNewPix = newPNG.getRGB(0, 0, IMG_WIDTH, IMG_HEIGHT, null, 0, IMG_WIDTH);
        int[] imgCompPix = new int[imgOldPix.length];
        int total = 0;
        int error = 0;
        for (int x = 0; x < imgOldPix.length; x++) {
            if (imgOldPix[x] == imgNewPix[x]) {
                imgCompPix[x] = imgOldPix[x];
                total += 1;
            } else {
                int alpha;
                int color;
                // Shifting left by 24 keeps only the low (blue) byte, so this tests whether that
                // byte is zero.
                if ((imgNewPix[x] << 24) == 0) {
                    // new pixel has no blue component, take the old one
                    alpha = imgOldPix[x] << 24;
                    color = imgOldPix[x] & 0x00FF0000;
                } else {
                    alpha = imgNewPix[x] << 24;
                    color = imgNewPix[x] & 0x00FF0000;
                }
                // Only the red byte survives, because the shifted blue byte lands in the alpha
                // bits, which TYPE_INT_RGB ignores; a changed pixel shows as pure red at the
                // chosen pixel's red level.
                imgCompPix[x] = alpha | color;
                error += 1;
                total += 1;
            }
        }
        BufferedImage imgComp = new BufferedImage(IMG_WIDTH, IMG_HEIGHT, BufferedImage.TYPE_INT_RGB);
        imgComp.setRGB(0, 0, IMG_WIDTH, IMG_HEIGHT, imgCompPix, 0, IMG_WIDTH);

        // total is 1,680,000 pixels, so 16,800 differing pixels give exactly 99 and are not
        // reported, while 16,801 give about 98.99994 and are.
        double similarity = (1 - ((double) error / total)) * 100;
        if (Double.isNaN(similarity)) {
            similarity = 100;
        }

        return new PNGDiff(similarity, imgComp);
    }

    /**
     * Returns bare file names, not paths, matched on a case-insensitive .pdf suffix, in the order
     * listFiles gives.
     */
    private static ArrayList<String> getPDFFiles(String folder) {
        ArrayList<String> pdfFilenames = new ArrayList<String>();

        File[] pdfFiles = new File(folder).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".pdf");
            }
        });

        for (File f : pdfFiles) {
            pdfFilenames.add(f.getName());
        }
        pdfFilenames.trimToSize();

        return pdfFilenames;
    }

    /**
     * Only the file names found in the old folder are compared; a new-folder PDF with no old
     * counterpart is never read.
     */
    public static void PDFmain(String folderPathOld, String folderPathNew, boolean create) throws Exception {
        System.out.println("Starting..");
        // Each run starts a new results file in place of the one an earlier run left.
        new File("." + File.separator + outputFile + ".xml").delete();
        createPDF = create;
        ArrayList<String> pdfFiles = getPDFFiles(folderPathOld);
        for (String pdfFilename : pdfFiles) {
            PDFFile pdfOld = getPDFFile(folderPathOld + File.separator + pdfFilename);
            PDFFile pdfNew = getPDFFile(folderPathNew + File.separator + pdfFilename);
            // Pages are counted from the old document and numbered from 1 for getPage, so pages
            // beyond the old document's length are never compared.
            for (int pageIndex = 0; pageIndex < pdfOld.getNumPages(); pageIndex++) {
                BufferedImage imgOld = getBufferedImageForPage(pdfOld.getPage(pageIndex + 1));
                BufferedImage imgNew = getBufferedImageForPage(pdfNew.getPage(pageIndex + 1));
                PNGDiff diff = comparePNG(imgOld, imgNew);
                String filename = pdfFilename + "-page" + (pageIndex + 1) + ".png";
                // Only pages below 99 percent similarity are written to the XML, get their
                // comparison image saved and trigger the merged PDF.
                if (diff.getSimilarityPercentage() < 99) {
                    saveResults(pdfFilename + "-page" + (pageIndex + 1), ("\tSimilarity %" + diff.getSimilarityPercentage() + "\r\n"));
                    // The PNG is written to the working directory, named like
                    // report.pdf-page3.png.
                    ImageIO.write(diff.getComparisonImage(), "png", new File(filename));
                    if (createPDF == true) {

                        PDDocument doc = new PDDocument();
                        PDDocument docOld = PDDocument.load(new File(folderPathOld + File.separator + pdfFilename));
                        PDDocument docNew = PDDocument.load(new File(folderPathNew + File.separator + pdfFilename));
                        int numOfPages = 0;

                        // The merged document covers the longer of the two, so no page of either
                        // is left out.
                        if (docOld.getNumberOfPages() >= docNew.getNumberOfPages()) {
                            numOfPages = docOld.getNumberOfPages();
                        } else {
                            numOfPages = docNew.getNumberOfPages();
                        }
                        // Old page x is added before new page x; a missing index in the shorter
                        // document throws and is skipped, so old 3 pages and new 2 give old1,
                        // new1, old2, new2, old3.
                        for (int x = 0; x < numOfPages; x++) {
                            try {
                                doc.addPage((PDPage) docOld.getDocumentCatalog().getAllPages().get(x));
                            } catch (Exception e) {
                                System.out.print("");
                            }
                            try {
                                doc.addPage((PDPage) docNew.getDocumentCatalog().getAllPages().get(x));
                            } catch (Exception e) {
                                System.out.print("");
                            }
                        }
                        // Saved under the bare file name in the working directory, and again for
                        // each further differing page of the same document. The merged document is
                        // saved and closed before the sources because its pages are the sources'
                        // page objects.
                        doc.save(pdfFilename);
                        doc.close();
                        docOld.close();
                        docNew.close();

                    }
                }
            }
        }
        // Appends the closing root tag, or writes an empty root when no page fell below the
        // threshold.
        closeXML();
        System.out.println("All done.");
    }

    public static void main(String[] args) throws Exception {

        if (args.length < 3 || args[0] == null || args[1] == null || args[2] == null) {
            System.out.println("Error with arguments. args[0] = Old documents location, args[1] = New documents location, args[2] = save merged pdf for viewing (Y/N)");
        } else if (args[2].contains("y") || args[2].contains("Y")) {
            PDFmain(args[0], args[1], true);
        } else {
            PDFmain(args[0], args[1], false);
        }
    }
}
