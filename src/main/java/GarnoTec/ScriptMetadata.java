package GarnoTec;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The procedures of a schema, read from the .RSB scripts of a ScriptCatalog. A script not marked
 * other:ishidden="true" is a procedure named by the title of its rsb:info, described by its
 * description, with its input elements as IN parameters.
 */
final class ScriptMetadata implements SchemaMetadata
{
    private static final String INFO_PATH = "/rsb:script/rsb:info";
    private static final String INPUT_PATH = INFO_PATH + "/input";

    private final ScriptCatalog catalog;

    public ScriptMetadata(ScriptCatalog catalog)
    {
        this.catalog = catalog;
    }

    @Override
    public ProcedureInfo[] getProcedures(String catalogName, String procedurePattern) throws Exception
    {
        String[] names = catalog.getScriptNames();
        Arrays.sort(names);
        List<ProcedureInfo> procedures = new ArrayList<ProcedureInfo>();
        for (String name : names)
        {
            if (name.endsWith(".RSB"))
            {
                Script script = parse(catalog.getScript(name));
                if (!script.hidden)
                {
                    procedures.add(new ProcedureInfo(script.title, script.description));
                }
            }
        }
        return procedures.toArray(new ProcedureInfo[0]);
    }

    @Override
    public ProcedureParameter[] getProcedureParameters(String catalogName, String schema, String procedure) throws Exception
    {
        String text = catalog.getScript(procedure + ".rsb");
        if (text == null)
        {
            throw new CatalogException();
        }
        return parse(text).inputs.toArray(new ProcedureParameter[0]);
    }

    /**
     * Reads the info of a script. The parser is not namespace aware, because the scripts use
     * prefixes they do not declare.
     */
    private static Script parse(String text) throws Exception
    {
        final Script script = new Script();
        final NameStack path = new NameStack();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(text)), new DefaultHandler()
        {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes)
            {
                path.push(qName);
                if (INFO_PATH.equals(path.getPath()))
                {
                    script.title = attributes.getValue("title");
                    script.description = attributes.getValue("description");
                    script.hidden = "true".equalsIgnoreCase(attributes.getValue("other:ishidden"));
                }
                else if (INPUT_PATH.equals(path.getPath()))
                {
                    script.inputs.add(new ProcedureParameter(attributes.getValue("name")));
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName)
            {
                path.pop();
            }
        });
        return script;
    }

    /**
     * What a script's rsb:info tells.
     */
    private static final class Script
    {
        String title;
        String description;
        boolean hidden;
        final List<ProcedureParameter> inputs = new ArrayList<ProcedureParameter>();
    }
}
