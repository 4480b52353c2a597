/*
 * Streams a CSV that compares one application's property values across a list of environments. The
 * constructor resolves the params into the application and the environment list. write opens a
 * UTF-8 PrintWriter that all print helpers share through a field, emits a header row and then
 * three sections (environment properties, environment template properties, per-component
 * environment properties), and finally flushes and closes. Each section writes one row per
 * distinct property name and fills every environment column by looking that name up in each
 * environment's sheet. printField cleans and escapes each cell and follows it with a comma.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.CSVUtil;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.codehaus.jettison.json.JSONException;

public class MultiEnvironmentComparisonCSVStreamingOutput implements StreamingOutput {
    /**
     * A cell whose first character is in this set gets a leading single quote in printField, so
     * spreadsheets read it as text rather than a formula.
     */
    private static final String FORMULA_CHAR_SET = "@+-=";
    
    /**
     * Values this long or longer are cut to this many characters plus "...". Because the test is
     * >=, a value of exactly 4000 characters also gains the suffix: both a 4000-character and a
     * 5000-character value become 4003 characters before any quote prefix and escaping.
     */
    private static final int MAX_PROP_VALUE_LENGTH = 4000;
    Application application;
    List<Environment> environments;
    /**
     * Set only inside write. printField throws WebApplicationException while it is null, so the
     * print helpers cannot run before write.
     */
    PrintWriter printWriter;
    
    /**
     * The order of envParams fixes the column order of every row, including the header.
     */
    public MultiEnvironmentComparisonCSVStreamingOutput(ApplicationParam app, List<EnvironmentParam> envParams) {
        application = app.getValue();
        environments = new ArrayList<Environment>();
        for (EnvironmentParam param : envParams) {
            environments.add(param.getValue());
        }
    }

    /** 
     * @see javax.ws.rs.core.StreamingOutput#write(java.io.OutputStream)
     */
    @Override
    public void write(OutputStream outputStream) throws IOException, WebApplicationException {
        // The explicit UTF-8 keeps non-ASCII names and values encoded the same way whatever the
        // platform default charset is.
        Writer outputWriter = new OutputStreamWriter(outputStream, "UTF-8");
        printWriter = new PrintWriter(outputWriter); 
        
        // Order matters here: the header must come first, and the sections appear in the file in
        // this call order.
        try {
            printHeaderRow();
            printEnvironmentProperties();
            printEnvironmentTemplateProperties();
            printComponentEnvironmentProperties();
        } 
        catch (JSONException e) {
            // Property lookups can throw JSONException, which the StreamingOutput signature does
            // not allow, so it is wrapped. In that case the flush and close below are skipped.
            throw new WebApplicationException(e);
        }
        
        // Flushing pushes out text still buffered in the writer, and closing the PrintWriter also
        // closes the wrapped writer and stream.
        printWriter.flush();
        printWriter.close();
    }
    
    /**
     * printField appends a comma to every cell, so this row and every data row end with a trailing
     * comma before the newline.
     */
    private void printHeaderRow() {
        printField("Name");
        printField("Type");
        
        for (Environment environment : environments) {
            printField(environment.getName());
        }
        
        printWriter.print('\n');
    }
    
    private void printEnvironmentProperties() throws JSONException {
        // A single set spans all environments, so a name defined in several environments gets one
        // row. Rows appear in first-seen order, walking environment by environment.
        Set<String> previousEnvProperties = new HashSet<String>();
        
        for (Environment environment : environments) {
            PropSheet envPropSheet = environment.getPropSheet();
            for (PropValue propValue : envPropSheet.getPropValueList()) {
                // Set.add returns false when the name is already present, which is what filters
                // out repeats.
                if (!previousEnvProperties.add(propValue.getName())) {
                    // If we have already printed a row for this property, continue
                    continue;
                }
                
                printField(propValue.getName());
                printField("Environment Property");
                
                for (Environment compareEnvironment : environments) {
                    // Each column is looked up independently, so an environment that lacks the
                    // property still gets a cell. A null result prints as an empty field.
                    String compareEnvValue = compareEnvironment.getPropSheet().getSafePropValue(propValue.getName());
                    printField(compareEnvValue);
                }
                
                printWriter.print('\n');
            }
        }
    }
    
    private void printEnvironmentTemplateProperties() throws JSONException {
        Set<String> previousEnvironmentTemplatePropNames = new HashSet<String>();
        
        for (Environment environment : environments) {
            EnvironmentTemplate environmentTemplate = environment.getEnvironmentTemplate();
            // Environments without a template add no names here, but they still get a column in
            // every row.
            if (environmentTemplate == null) {
                continue;
            }
            
            PropSheet envTemplPropSheet = environment.getTemplatePropSheet();
            for (PropValue envTemplPropValue : envTemplPropSheet.getPropValueList()) {
                if (!previousEnvironmentTemplatePropNames.add(envTemplPropValue.getName())) {
                    // If we have already printed a row for this property, continue
                    continue;
                }
                
                printField(envTemplPropValue.getName());
                printField("Environment Template Property");
                
                for (Environment compareEnv : environments) {
                    PropSheet comparePropSheet = compareEnv.getTemplatePropSheet();
                    String comparePropValue = comparePropSheet.getSafePropValue(envTemplPropValue.getName());
                    printField(comparePropValue);
                }
                
                printWriter.print('\n');
            }
        }
    }
    
    private void printComponentEnvironmentProperties() throws JSONException {
        // The set of seen names is rebuilt for each component, so the same property name under two
        // components gives two rows, told apart by the "component/name" label.
        for (Component component : application.getComponentList(true)) {
            Set<String> previousComponentProps = new HashSet<String>();
            
            for (Environment environment : environments) {
                PropSheet envCompPropSheet = environment.getPropertiesForComponent(component);
                for (PropValue compPropValue : envCompPropSheet.getPropValueList()) {
                    if (!previousComponentProps.add(compPropValue.getName())) {
                        // If we have already printed a row for this property, continue
                        continue;
                    }
                    
                    String compHeaderField = component.getName() + "/" + compPropValue.getName();
                    printField(compHeaderField);
                    printField("Component Environment Property");
                    
                    for (Environment compareEnvironment : environments) {
                        PropSheet compareEnvCompPropSheet = compareEnvironment.getPropertiesForComponent(component);
                        printField(compareEnvCompPropSheet.getSafePropValue(compPropValue.getName()));
                    }
                    
                    printWriter.print('\n');
                }
            }
        }
    }
    
    /**
     * Example: "=SUM(A1)" becomes "'=SUM(A1)" before CSVUtil escaping, and null becomes an empty
     * field. In every case a comma follows the cell.
     */
    private void printField(String value) {
        if (printWriter == null) {
            throw new WebApplicationException();
        }
        
        if (value == null) {
            printWriter.print("");
        } else {
            String editedValue = value;
            
            if(editedValue.length() >= MAX_PROP_VALUE_LENGTH) {
                editedValue = editedValue.substring(0, MAX_PROP_VALUE_LENGTH) + "...";
            }
            
            // The length check guards charAt against an empty string. The quote is added after
            // truncation, so a cut value can reach 4004 characters.
            if(editedValue.length() > 0 && FORMULA_CHAR_SET.indexOf(editedValue.charAt(0)) != -1) {
                // Append a ' in the beginning of these strings. The prevents interpreting them as 
                // excel formulas
                editedValue = "'" + editedValue;
            }
            
            String escapedValue = CSVUtil.escapeValue(editedValue);
            printWriter.print(escapedValue);
        }
        
        printWriter.print(",");
    }
}
