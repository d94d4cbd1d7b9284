/*
 * Keeps an in-memory list of DuplicateFilter objects, finds them by identifier, and stores them in
 * one JSON file. The constructor loads the list from the file if it exists, or else creates an
 * empty file. Changes stay in memory until saveDuplicateFilters writes the whole list back. The
 * saved form is an object whose "filter" array holds one object per filter, made by
 * createJsonObject and read back through DuplicateFilter.deSerialize. Lookups compare the given
 * string with each filter's joined identifier and act only on the first match.
 */
package com.lanlalor.codephg.inter;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.eclipsesource.json.WriterConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Maintains a list of duplicate filter objects with update and save/restore operations
 */
public class DuplicateFilterService {

    /**
     * List of duplicate filter objects
     */
    private ArrayList<DuplicateFilter> duplicateFilters = new ArrayList<>();

    /**
     * File that stores the JSON-formatted filter objects for persistence
     */
    private File filterFile;

    /**
     * An existing but empty file yields no filters, because parseJsonString returns null for an
     * empty string; an IOException from reading or creating the file reaches the caller.
     */
    public DuplicateFilterService( File filterFile) throws IllegalArgumentException, IOException {
        if (filterFile == null) {
            throw new IllegalArgumentException("Input File object is null");
        }
        this.filterFile = filterFile;
        if ( filterFile.exists() )
            restoreDuplicateFilters();
        else
            filterFile.createNewFile();
    }

    /**
     * Updates a specified filter with information from the server response
     */
    public void updateFilter ( String filterIdentifier, String serverResponse ) throws IllegalArgumentException {
        if (filterIdentifier == null || serverResponse == null)
            throw new IllegalArgumentException( "One of the input parameters is null" );
        for ( DuplicateFilter duplicateFilter : duplicateFilters )
        {
            if ( duplicateFilter.isMatch( filterIdentifier ) )
            {
                // An IllegalArgumentException thrown for an unparsable response reaches the
                // caller; if no filter matches, the call does nothing.
                duplicateFilter.updateFilter( serverResponse );
                break;
            }
        }
    }

    /**
     * Updates a specified filter with only an observation filter
     */
    public void updateObservationOnlyFilter ( String filterIdentifier ) throws IllegalArgumentException {
        if (filterIdentifier == null)
            throw new IllegalArgumentException( "The filterIdentifier is null" );
        for ( DuplicateFilter duplicateFilter : duplicateFilters )
        {
            if ( duplicateFilter.isMatch( filterIdentifier ) )
            {
                duplicateFilter.updateObservationFilterOnly();
                break;
            }
        }
    }

    /**
     * Resets the stored flags and IDs in the specified filter
     */
    public boolean resetFilter ( String filterIdentifier ) throws IllegalArgumentException {
        if (filterIdentifier == null)
            throw new IllegalArgumentException( "The filterIdentifier is null" );
        for ( DuplicateFilter duplicateFilter : duplicateFilters )
        {
            if ( duplicateFilter.isMatch( filterIdentifier ) )
            {
                // The filter's resetFilter clears IDs, flags, server URL and latest time but keeps
                // filterIdentifier, so the filter can still be found by this identifier
                // afterwards.
                duplicateFilter.resetFilter();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a specified filter from the list of filters
     */
    public boolean removeFilter ( String filterIdentifier ) throws IllegalArgumentException {
        if (filterIdentifier == null)
            throw new IllegalArgumentException( "The filterIdentifier is null" );
        // Removal goes through the iterator so the list can change while it is walked; removing
        // through the list inside a for-each loop would throw ConcurrentModificationException.
        Iterator<DuplicateFilter> iter = duplicateFilters.iterator();
        while (iter.hasNext())
        {
            DuplicateFilter duplicateFilter = iter.next();
            if ( duplicateFilter.isMatch( filterIdentifier ) )
            {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all filters from the list of filters
     */
    public void clearFilters ( ) {
        duplicateFilters.clear();
    }

    /**
     * Gets a specified filter
     */
    public DuplicateFilter getDuplicateFilter ( String filterIdentifier ) throws IllegalArgumentException {
        if (filterIdentifier == null)
            throw new IllegalArgumentException( "The filterIdentifier is null" );
        for ( DuplicateFilter duplicateFilter : duplicateFilters )
        {
            if ( duplicateFilter.isMatch( filterIdentifier ) )
            {
                return duplicateFilter;
            }
        }
        return null;
    }

    /**
     * Adds a new duplicate filter to the list of filters
     */
    void addDuplicateFilter(DuplicateFilter newDuplicateFilter) {
        // There is no duplicate check, so if two filters share an identifier, lookups always reach
        // the one added first.
        duplicateFilters.add( newDuplicateFilter );
    }

    /**
     * Read from a file in JSON format to restore the list of filters
     */
    void restoreDuplicateFilters() throws IOException {
        String duplicateFiltersStr = FileUtils.readFileToString( filterFile, StandardCharsets.UTF_8 );
        // Parsed filters are appended to the current list rather than replacing it, so calling
        // this again after construction adds a second copy of each saved filter.
        getDuplicateFilterListFromJson( duplicateFiltersStr, duplicateFilters );
    }

    /**
     * Saves the list of filters to a file in JSON format
     */
    public void saveDuplicateFilters() throws IOException {
        String duplicateFiltersStr = serializeFilterList();
        // The file is overwritten with the full list each time, so filters removed from memory
        // vanish from the file on the next save.
        FileUtils.write( filterFile, duplicateFiltersStr, StandardCharsets.UTF_8 );
    }

    private String serializeFilterList ()
    {
        JsonObject jsonContainer = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        for ( DuplicateFilter dFilter : duplicateFilters )
        {
            if (dFilter == null)
                continue;
            JsonObject jsonDupFilter = dFilter.createJsonObject();
            if ( jsonDupFilter != null )
                jsonArray.add( jsonDupFilter );
        }
        // With no filters the "filter" key is left out and the file holds "{}"; on restore
        // getDesiredJsonArray then returns null for the empty object and the list stays empty.
        if ( !jsonArray.isEmpty() )
            jsonContainer.add( "filter", jsonArray );
        return jsonContainer.toString( WriterConfig.MINIMAL );
    }

    private static void getDuplicateFilterListFromJson ( String jsonString, List<DuplicateFilter> duplicateFilters )
    {
        JsonObject mainObj = parseJsonString ( jsonString );
        getDuplicateListFromJson ( "filter", mainObj, duplicateFilters );
    }

    private static JsonObject parseJsonString ( String jsonInString )
    {
        if ( jsonInString != null && !jsonInString.isEmpty() )
        {
            JsonValue jsonVal;
            try
            {
                // check if the String is a JSON object
                jsonVal = Json.parse( jsonInString );
                // Malformed text is printed and gives null, leaving the list empty; valid JSON
                // that is not an object, such as "[]", makes asObject throw
                // UnsupportedOperationException, which is not caught here.
                return jsonVal.asObject();
            } catch(ParseException e) {
                System.out.println("JSON ParseException " + e.getMessage());
            }
        }
        return null;
    }

    private static void getDuplicateListFromJson ( String targetName,
                                                  JsonObject jSonObjectIn,
                                                  List<DuplicateFilter> duplicateFilterlist )
    {
        JsonArray targetArray = getDesiredJsonArray( jSonObjectIn, targetName );
        DuplicateFilter duplicateFilters;
        if ( targetArray != null )
        {
            try {
                for (JsonValue val : targetArray) {
                    // Entries that are not objects are skipped; each object becomes a filter even
                    // when fields are missing, since deSerialize fills absent strings with "",
                    // booleans with false and the time with 0.
                    if (val != null && val.isObject()) {
                        try {
                            duplicateFilters = DuplicateFilter.deSerialize(val.asObject());
                            if (duplicateFilters != null)
                                duplicateFilterlist.add(duplicateFilters);
                        } catch (UnsupportedOperationException e) {
                            System.out.println("JSON ParseException " + e.getMessage());
                        }
                    }
                }
            } catch (UnsupportedOperationException e) {
                System.out.println("JSON ParseException " + e.getMessage());
            }
        }
    }

    private static JsonArray getDesiredJsonArray ( JsonObject mainObject, String desiredObjectName )
    {
        // Returns null when the object or the name is null or empty, or when the value under the
        // name is not an array; getDuplicateListFromJson treats null as having no filters to add.
        if( mainObject != null && !mainObject.isEmpty()
                && desiredObjectName != null && !desiredObjectName.isEmpty() )
        {

            JsonValue jsonVal = mainObject.get( desiredObjectName );
            if ( jsonVal != null && jsonVal.isArray() )
                return jsonVal.asArray();
            else
                return null;
        }
        return null;
    }
}
