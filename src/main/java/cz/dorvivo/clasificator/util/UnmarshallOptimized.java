package cz.dorvivo.clasificator.util;

import cz.dorvivo.clasificator.exception.ShutdownException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.text.StringEscapeUtils;
import org.dmg.pmml.DefineFunction;
import org.dmg.pmml.InlineTable;
import org.dmg.pmml.MapValues;
import org.dmg.pmml.PMML;
import org.dmg.pmml.Row;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Optimized unmarshaling of large PMML files.
 */
public class UnmarshallOptimized {

    private ExecutorService pool;

    private static final String SIMPLIFIED_PMML_FOLDERPATH = "./log/";
    /**
     * The timestamp is fixed once per class load, so every instance in one JVM shares the same
     * temporary file.
     */
    private static final String SIMPLIFIED_PMML_FILEPATH = SIMPLIFIED_PMML_FOLDERPATH + "editedModelCopy" + System.currentTimeMillis() + ".xml";

    public UnmarshallOptimized() {
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // The thread count equals the CPU count, and the queue is unbounded, so any number of
        // functions can be submitted.
        pool = new ThreadPoolExecutor(availableProcessors, availableProcessors, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }

    public PMML unmarshal(ZipFile pmmlFile) {
        PMML pmml;
        try {
            pmml = startOptimizedUnmarshaling(pmmlFile);
        } finally {
            // The pool accepts no further tasks after one call, so each instance can unmarshal
            // only once.
            pool.shutdown();
        }
        try {
            Files.deleteIfExists(Paths.get(SIMPLIFIED_PMML_FILEPATH));
            FilesCache.freeRemovedFile(SIMPLIFIED_PMML_FILEPATH);
        } catch (IOException ex) {
            Logger.getLogger(UnmarshallOptimized.class.getName()).log(Level.SEVERE, null, ex);
        }
        return pmml;
    }

    /**
     * Select all TransformationDictionary's DefineFunction elements that have a
     * large inline table. Write all PMML 'raw' data to and replace large inline
     * tables with empty inline table tag. Replace table is ensured by adding
     * first PMML row entry to each large table
     *
     * @param pmmlFile
     * @return
     */
    private PMML startOptimizedUnmarshaling(ZipFile pmmlFile) {
        // Open extracted PMML file, split large defineFunctions as rawData & unmarshalable -> (simplifiedPmml)
        List<String> defineFunctionsWithInlineTables = createSimplifiedPmmlFile(pmmlFile);
        //       DefineFunctions with InlineTables are unmarshalled in parallel
        List<Future> paralelUnmarshalTasks = startParalelProcessing(defineFunctionsWithInlineTables);
        //       unmarshal edited pmml file as usual
        PMML pmml = new UnmarshallNormaly().unmarshal(new File(SIMPLIFIED_PMML_FILEPATH));
        //       wait for all paraller tasks to be finished
        waitTillAllTasksFinished(paralelUnmarshalTasks);
        //       replace matching DefineFunctions with the fully unmarshalled ones
        replaceDefineFunctions(pmml, paralelUnmarshalTasks);

        return pmml;
    }

    /**
     * Empty edited PMML file
     */
    private void ensureSimplifiedPmmlFile() {
        File editedPmmlCopy = new File(SIMPLIFIED_PMML_FILEPATH);
        File logFolder = new File(SIMPLIFIED_PMML_FOLDERPATH);
        editedPmmlCopy.delete();
        FilesCache.freeRemovedFile(SIMPLIFIED_PMML_FILEPATH);

        try {
            logFolder.mkdirs();

            editedPmmlCopy.createNewFile();
            FilesCache.addCreatedFile(SIMPLIFIED_PMML_FILEPATH);
        } catch (IOException ex) {
            Logger.getLogger(UnmarshallOptimized.class.getName()).log(Level.SEVERE, null, ex);
            throw new ShutdownException(String.format(Constants.ERR_CANNOT_CREATE_FILE, SIMPLIFIED_PMML_FILEPATH));
        }
    }

    /**
     * Find all DefineFunctions with too large inline table data. Instead of
     * unmarshaling DefineFunction to Object immediately, unmarshal it in
     * parallel tasks.
     *
     * @param pmmlFile
     * @return
     */
    private List<String> createSimplifiedPmmlFile(ZipFile pmmlFile) {
        List<String> defineFunctionsWithInlineTables = new ArrayList<>();
        ensureSimplifiedPmmlFile();

        // Only the first entry of the zip is read, and any others are ignored. An empty archive
        // throws NoSuchElementException.
        ZipEntry pmmlModel = pmmlFile.entries().nextElement();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(pmmlFile.getInputStream(pmmlModel), StandardCharsets.UTF_8))) {

            // The whole model is held in memory as lines. Only the output is written out in
            // pieces.
            List<String> readLines = br.lines().collect(Collectors.toList());
            boolean defineFunction = false;
            boolean hasInlineTable = false;
            StringBuilder sb = null;
            List<String> batchWrite = new ArrayList<>();

            for (String row : readLines) {
                if (!defineFunction) {
                    batchWrite.add(row);
                }
                if (row.contains("<DefineFunction")) {
                    defineFunction = true;
                    // Force xmlns on the DefineFunction root element
                    sb = new StringBuilder(row.replaceFirst(">", " xmlns=\"http://www.dmg.org/PMML-4_3\">"));
                    sb.append("\n");

                    // The start line was already added to batchWrite above, before defineFunction
                    // became true. Removing it keeps that line only in sb, not in the simplified
                    // file.
                    batchWrite.remove(batchWrite.size() - 1); // the '<DefineFunction' line is kept in sb, not in batchWrite

                    // Make growing buffer lower (write to file and free heap immediately)
                    Files.write(Paths.get(SIMPLIFIED_PMML_FILEPATH), batchWrite, StandardOpenOption.APPEND);
                    batchWrite.clear(); // free memory

                } else if (row.contains("</DefineFunction>")) {
                    defineFunction = false;
                    sb.append(row);

                    if (hasInlineTable) {
                        String defineFunctionXml = sb.toString();
                        String replacement = emptyInlineTable(defineFunctionXml);

                        Files.write(Paths.get(SIMPLIFIED_PMML_FILEPATH), replacement.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                        // The full text, not the trimmed replacement, goes to a parallel task. Its
                        // name is later matched against the trimmed copy parsed from the file.
                        defineFunctionsWithInlineTables.add(sb.toString());

                    } else {
                        Files.write(Paths.get(SIMPLIFIED_PMML_FILEPATH), sb.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                    }

                    // The flag is reset per function. The InlineTable check below runs after the
                    // end-tag branch, so a table tag on the closing line marks the next function
                    // instead.
                    hasInlineTable = false;
                    sb = null;

                } else if (defineFunction == true) {
                    sb.append(row);
                }

                // This runs on every line, including non-function lines. A table outside a
                // DefineFunction sets the flag for the next function.
                if (row.contains("<InlineTable>")) {
                    hasInlineTable = true;
                }
            }

            // Lines after the last </DefineFunction> are written here. A file with no functions is
            // copied whole at this point.
            Files.write(Paths.get(SIMPLIFIED_PMML_FILEPATH), batchWrite, StandardOpenOption.APPEND);
            batchWrite.clear(); // free memory

        } catch (IOException ex) {
            Logger.getLogger(UnmarshallOptimized.class.getName()).log(Level.SEVERE, null, ex);
            throw new ShutdownException(String.format("Cannot copy PMML model to '%s'.", SIMPLIFIED_PMML_FILEPATH));
        }

        return defineFunctionsWithInlineTables;
    }

    /**
     * Replace defineFunction inlineTable large data with empty inlineTable and
     * add first inlineTable row tag which will help to easily add InlineTable
     * object to proper Define Function
     *
     * @param defineFunctionXml
     * @return
     */
    private String emptyInlineTable(String defineFunctionXml) {
        // instead of zero row objects add first entry to inline table
        int endOfFirstRow = defineFunctionXml.indexOf("</row>");
        int endOfInlineTable = defineFunctionXml.indexOf("</InlineTable>");
        // Everything up to and including the first </row> is kept, so the simplified table still
        // holds one row, and then the text resumes at </InlineTable>. If there is no </row>,
        // indexOf gives -1 and only the first five characters are kept.
        String firstLineIncluded = defineFunctionXml.substring(0, endOfFirstRow + 6); // length('</row>')
        String closures = defineFunctionXml.substring(endOfInlineTable);
        return firstLineIncluded.concat(closures);
    }

    /**
     * Wait until all parallel unmarshal tasks are finished.
     */
    private void waitTillAllTasksFinished(List<Future> paralelUnmarshalTasks) {
        boolean finished = false;
        while (!finished) {
            try {
                // The loop polls every 50 ms. An interrupt is logged and ends the wait with the
                // interrupt status kept.
                Thread.sleep(50);
                finished = true;

                for (Future paralelUnmarshalTask : paralelUnmarshalTasks) { // zkontroluj jestli vsechny DF task dokoncene
                    if (paralelUnmarshalTask.isDone() == false) {
                        finished = false;
                        break;
                    }
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(UnmarshallOptimized.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Loops through all defineFunctions, which were pre-filled with InlineTable
     * objects parsed from paraller tasks. Replaces matching Define Functions to
     * ensure it is filled with inline table objects and not only name and first
     * row.
     *
     */
    private void replaceDefineFunctions(PMML pmml, List<Future> paralelUnmarshalTasks) {
        if (paralelUnmarshalTasks.isEmpty()) {
            return;
        }
        List<DefineFunction> defineFunctions = pmml.getTransformationDictionary().getDefineFunctions();

        for (Future paralelUnmarshalTask : paralelUnmarshalTasks) {
            DefineFunction function;
            try {
                function = (DefineFunction) paralelUnmarshalTask.get();

                for (int i = 0; i < defineFunctions.size(); i++) {
                    DefineFunction simpleFunction = defineFunctions.get(i);

                    // Every function with a matching name is replaced, not only the first.
                    if (simpleFunction.getName().equals(function.getName())) {
                        defineFunctions.set(i, function);
                    }
                }
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(UnmarshallOptimized.class.getName()).log(Level.SEVERE, null, ex);
                throw new ShutdownException(Constants.ERR_DEFINE_FUNCTION_UNMARSHAL);
            }
        }
    }

    /**
     * DefineFunctions were filled with large InlineTable data. Start processing
     * these defineFunctions in new paraller task.
     *
     * @param defineFunctionsWithInlineTables
     */
    private List<Future> startParalelProcessing(List<String> defineFunctionsWithInlineTables) {
        List<Future> paralelUnmarshalTasks = new ArrayList<>();
        for (String defineFunctionsWithInlineTable : defineFunctionsWithInlineTables) {
            paralelUnmarshalTasks.add(pool.submit(new UnmarshallOptimized.UnmarshallDefineFunction(defineFunctionsWithInlineTable)));
        }
        return paralelUnmarshalTasks;
    }

    /**
     * Part of parallel execution. Instead of unmarshalling whole
     * DefineFunction, unmarshal DefineFunction without InlineTable data, which
     * will be unmarshalled in sub-threads pool. DefineFunction rows containing
     * MapValues.InlineTable data is splitted to chunks, which are passed to an
     * {@link UnmarshallInlineTable} task.
     */
    private class UnmarshallDefineFunction implements Callable<DefineFunction> {

        private final String xmlData;
        private ExecutorService defineFunctionPool;

        private final String inlineTableTag = "<InlineTable>";
        private final int inlineTableTagLength = inlineTableTag.length();
        private final String inlineTableEndTag = "</InlineTable>";
        private final int inlineTableEndTagLength = inlineTableEndTag.length();
        private final String rowEndTag = "</row>";
        private final int rowEndTagLength = rowEndTag.length();

        public UnmarshallDefineFunction(String xmlData) {
            this.xmlData = xmlData;
        }

        @Override
        public DefineFunction call() throws Exception {
            DefineFunction function = null;
            boolean tooLargeInlineTable = false;

            try {
                int inlineTableTagIndex = xmlData.indexOf(inlineTableTag);
                int inlineTableEndTagIndex = xmlData.indexOf(inlineTableEndTag);
                int firstRowEndTagIndex = xmlData.indexOf(rowEndTag);
                int endFirstRowIndexTag = firstRowEndTagIndex + rowEndTagLength;
                int endInlineTableTagIndex = inlineTableTagIndex + inlineTableTagLength;

                // The row length is measured from the end of <InlineTable> to the end of the first
                // </row>, so it includes any whitespace before the first row. Every row is taken
                // to be about this long, so both the row count and the chunk boundaries are only
                // estimates.
                int rowLength = (endFirstRowIndexTag - endInlineTableTagIndex); // assume every row is same length
                // This is the character count strictly between <InlineTable> and </InlineTable>.
                // Example: the start tag at index 100 (13 characters) and the end tag at index
                // 20113 give 20000 characters.
                int totalRowLength = (inlineTableEndTagIndex + inlineTableEndTagLength) - inlineTableTagIndex - inlineTableTagLength - inlineTableEndTagLength;
                int estimatedRows = totalRowLength / rowLength;
                // More than 10000 estimated rows switches to chunked parsing. At or below that,
                // the whole function is parsed in one call further down.
                if (estimatedRows > 10000) { // if inline table estimated rowCount is SMALL dont need to split it you can unmarshall it immediately
                    tooLargeInlineTable = true;
                    int threadCount = 1;
                    // This pool has a single thread, so inline-table chunks run one after another,
                    // alongside the outer per-function pool.
                    defineFunctionPool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
                    List<Future> inlineTableTasks = new ArrayList<>();

                    String withoutInlineTableTag = xmlData.substring(inlineTableTagIndex + inlineTableTagLength, inlineTableEndTagIndex);
                    int previousOffset = 0;
                    int numberOfRowsPerTask = 10000;
                    // This is the index of the last 10000-row group. The loop runs lastRowGroup +
                    // 1 times, and the final group takes whatever text is left. Example: 25000
                    // rows give 2, so there are three chunks.
                    int lastRowGroup = totalRowLength / (rowLength * numberOfRowsPerTask); // divide all inlines table rows to equal groups
                    for (int i = 0; i <= lastRowGroup; i++) {
                        // Chunk i nominally covers [i*rowLength*10000, (i+1)*rowLength*10000) of
                        // the row text. Subtracting the tail cut off the previous chunk pulls the
                        // start back so a row split at the boundary is re-read whole. Example:
                        // rowLength 20 gives 200000-character chunks; if the first chunk ends 7
                        // characters into a row, chunk 1 starts at 199993.
                        int beginAt = i * rowLength * numberOfRowsPerTask - previousOffset; // i by default zero, move startPosition by each row (compensate splitter offset by substracting previous offset)
                        int substringTo;
                        // The final chunk is cut at the real text length, so substring never runs
                        // past the end.
                        if (((i + 1) * rowLength * numberOfRowsPerTask) > withoutInlineTableTag.length()) {
                            substringTo = withoutInlineTableTag.length();
                        } else {
                            substringTo = ((i + 1) * rowLength * numberOfRowsPerTask); // cut same amount of rows each time, but dont forget compensate split</row> offset
                        }
                        String rows = withoutInlineTableTag.substring(beginAt, substringTo);

                        // each row BUFFER has it's own offset, cause there is splitted </row> rows
                        int lastValidEndRow = rows.lastIndexOf(rowEndTag) + rowEndTagLength;
                        // The characters after the last complete </row> are dropped from this
                        // chunk and carried into the next one through previousOffset. Every chunk
                        // must therefore hold at least one full </row>, or lastIndexOf returns -1
                        // and the offset arithmetic breaks.
                        previousOffset = rows.length() - lastValidEndRow;
                        rows = rows.substring(0, lastValidEndRow); // delete broken </row> line from DOM

                        // add inline table tags to rows, so it can be unmarshalable as whole table
                        String splittedInlineTable = inlineTableTag.concat(rows).concat(inlineTableEndTag);
                        // The replacement hits only the first '>', which belongs to the
                        // <InlineTable> just prepended, so each chunk parses in the PMML 4.3
                        // namespace.
                        splittedInlineTable = splittedInlineTable.replaceFirst(">", " xmlns=\"http://www.dmg.org/PMML-4_3\">");
                        inlineTableTasks.add(defineFunctionPool.submit(new UnmarshallInlineTable(splittedInlineTable)));
                    }

                    // Everything up to the end of <InlineTable> is kept and everything from
                    // </InlineTable> on is appended. The mapper therefore sees the function with
                    // an empty table and never parses the large row data.
                    String functionWithoutRows = xmlData.substring(0, endInlineTableTagIndex); // start tag (whole first <defineFunction>)
                    functionWithoutRows = functionWithoutRows.concat(xmlData.substring(xmlData.indexOf(inlineTableEndTag))); // add closing tag </InlineTable>, ommit rows only
                    function = unmarshalData(functionWithoutRows);
                    // Wait till all InlineTables are finished
                    boolean allFinished = false;

                    while (allFinished == false) {
                        Thread.sleep(400);
                        allFinished = true;
                        for (Future inlineTableTask : inlineTableTasks) {
                            if (inlineTableTask.isDone() == false) {
                                allFinished = false;
                                break;
                            }
                        }
                    }

                    // Combine all inline tables to one complete
                    InlineTable completeTable = new InlineTable();
                    for (Future inlineTableTask : inlineTableTasks) {
                        InlineTable table = (InlineTable) inlineTableTask.get();
                        // The chunks are merged in submission order, so the rows of the combined
                        // table keep their order in the file.
                        completeTable.getRows().addAll(table.getRows());
                    }
                    // The cast requires the function's top-level expression to be MapValues. Any
                    // other expression type throws ClassCastException here.
                    MapValues expression = (MapValues) function.getExpression();

                    // set complete inline table to defineFunction
                    expression.setInlineTable(completeTable);
                } // tooLargeInlineTable 

                // Just unmarshal normal INlIne table asap if is SMALL (not forcing i other branches)
                if (tooLargeInlineTable == false) {
                    function = unmarshalData(xmlData);
                }

            } finally {
                // The pool exists only on the large-table path, and it is shut down even when
                // parsing throws.
                if (defineFunctionPool != null) {
                    defineFunctionPool.shutdown();
                }
            }

            return function;
        }

        /**
         * Unmarshal given xml String as define function
         *
         * @param functionData
         * @return
         */
        private DefineFunction unmarshalData(String functionData) {
            try {
                return JacksonUtil.mapper().readValue(functionData, DefineFunction.class);
            } catch (IOException ex) {
                Logger.getLogger(UnmarshallOptimized.class.getName()).log(Level.SEVERE, null, ex);
                throw new ShutdownException(Constants.ERR_DEFINE_FUNCTION_UNMARSHAL);
            }
        }

    }

    /**
     * Unmarshal InlineTable data in parallel. Rows are parsed by hand instead
     * of by the XML mapper.
     */
    private class UnmarshallInlineTable implements Callable<InlineTable> {

        private final String xmlData; // singular inline table data
        private final String inlineTableTag = "<InlineTable>";
        private final int inlineTableTagLength = inlineTableTag.length();
        private final String inlineTableEndTag = "</InlineTable>";
        private final int inlineTableEndTagLength = inlineTableEndTag.length();
        private final String rowTag = "<row>";
        private final int rowTagLength = rowTag.length();
        private final String rowEndTag = "</row>";
        private final int rowEndTagLength = rowEndTag.length();

        public UnmarshallInlineTable(String xmlData) {
            this.xmlData = xmlData;
        }

        @Override
        public InlineTable call() throws Exception {
            return unmarshalCustom();
        }

        /**
         * Extract rows from singular inline table and add it to complete table
         *
         * @return
         */
        private InlineTable unmarshalCustom() {
            int rowEndIndex;
            InlineTable table = new InlineTable();
            // The outer <InlineTable ...> tag is dropped by length alone. The xmlns added to the
            // start tag therefore leaves its tail, 'xmlns=...">', at the front, and this is not a
            // row.
            String rowsOnly = xmlData.substring(inlineTableTagLength, xmlData.length() - inlineTableEndTagLength); // strip opening closing table tag variants
            // The <content> wrappers are removed, so the cells are seen as direct children of the
            // row.
            rowsOnly = rowsOnly.replaceAll("<content>", "").replaceAll("</content>", "");

            for (int offset = 0; offset < rowsOnly.length(); offset = rowEndIndex + rowEndTagLength) {

                int rowStartIndex = rowsOnly.indexOf(rowTag, offset);
                if (rowStartIndex == -1) { // no row
                    break;
                }
                // This assumes every <row> has a matching </row>. A missing one gives -1, and the
                // substring below throws.
                rowEndIndex = rowsOnly.indexOf(rowEndTag, rowStartIndex + rowTagLength);

                int contentStartIndex = rowStartIndex + rowTagLength;
                int contentEndIndex = rowEndIndex;

                Row row = new Row();
                fillRow(row, rowsOnly.substring(contentStartIndex, contentEndIndex));
                table.addRows(row);
            }

            return table;
        }

        /**
         * Unmarshal row data using org Document
         *
         * @param row
         * @param singleRowWithContent
         */
        private void fillRow(Row row, String singleRowWithContent) {

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = dbf.newDocumentBuilder();
                Document parentDOM = builder.newDocument();
                int offset = 0;

                while (true) {

                    // Scan for each element '<tag>content</tag>' or '<tag/>' and add it
                    // to the row; stop when no further '<' is found.
                    int startTagIndex = singleRowWithContent.indexOf("<", offset);
                    if (startTagIndex == -1) {
                        break;
                    }

                    // The search starts at offset + 1, not at startTagIndex, so it finds the '>'
                    // that closes this tag.
                    int endTagIndex = singleRowWithContent.indexOf(">", offset + 1);
                    String tagName;
                    String tagContent;

                    int closeTagEnd;
                    if (singleRowWithContent.charAt(endTagIndex - 1) == '/') { // is CLOSE tag, without content '<u/>'
                        tagName = singleRowWithContent.substring(startTagIndex + 1, endTagIndex - 1); //'/' omitted
                        closeTagEnd = endTagIndex;
                        // A self-closing cell gets the text "0".
                        tagContent = "0";
                    } else { //tag open '<t>' post content determined by next tag start/end
                        tagName = singleRowWithContent.substring(startTagIndex + 1, endTagIndex); // omit '>'
                        int closeTagStart = singleRowWithContent.indexOf("<", endTagIndex + 1);
                        closeTagEnd = singleRowWithContent.indexOf(">", endTagIndex + 1);
                        // A cell's text runs up to the next '<', so nested markup is not
                        // supported.
                        tagContent = singleRowWithContent.substring(endTagIndex + 1, closeTagStart);
                    }

                    // The offset moves to the closing tag's '>', and the next '<' search starts
                    // from there.
                    offset = closeTagEnd;
                    Element parent = parentDOM.createElement(tagName);
                    parent.setTextContent(StringEscapeUtils.unescapeXml(tagContent));
                    row.addContent(parent);
                }
            } catch (ParserConfigurationException ex) {
                Logger.getLogger(UnmarshallOptimized.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
