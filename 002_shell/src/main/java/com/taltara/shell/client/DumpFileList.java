/*
 * Sorts dumped metadata files into one list per object type and exposes those lists in a fixed
 * processing order. Callers first call create with the dump's files, then read size or walk
 * getOrder. getOrder holds the same list objects that create fills, so the order view reflects
 * later additions without being rebuilt.
 */
package com.taltara.shell.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dumped metadata files grouped by object type, in a defined processing order.
 */
public class DumpFileList {

  /**
   * Each list collects the files whose absolute path contains the matching folder name between two
   * separators. The lists are final and only ever appended to, so getOrder can keep references to
   * them.
   */
  private final List<File> attributeStyles = new ArrayList<>();
  private final List<File> dashboards = new ArrayList<>();
  private final List<File> dataPermissions = new ArrayList<>();
  private final List<File> datasets = new ArrayList<>();
  private final List<File> exports = new ArrayList<>();
  private final List<File> indicatorDrills = new ArrayList<>();
  private final List<File> indicators = new ArrayList<>();
  private final List<File> maps = new ArrayList<>();
  private final List<File> markers = new ArrayList<>();
  private final List<File> markerSelectors = new ArrayList<>();
  private final List<File> metrics = new ArrayList<>();
  private final List<File> projectSettings = new ArrayList<>();
  private final List<File> views = new ArrayList<>();

  /**
   * This must be declared after the lists it wraps: field initializers run top to bottom, so
   * declaring it earlier would capture nulls. Arrays.asList gives a fixed-size list, so entries
   * can be replaced but not added or removed.
   */
  private final List<List<File>> definedOrder = Arrays.asList(
          datasets,
          markers,
          markerSelectors,
          metrics,
          attributeStyles,
          indicators,
          indicatorDrills,
          dashboards,
          maps,
          exports,
          views,
          dataPermissions,
          projectSettings
  );

  /**
   * Appends without clearing, so a second call or a repeated file adds duplicates that size also
   * counts. A file under no known folder is dropped silently.
   */
  public void create(List<File> files) {
    for (File file : files) {
      // The first matching folder wins: a path containing both /datasets/ and /views/ goes to
      // datasets only. For example, /dump/metrics/revenue.json lands in metrics.
      if (file.getAbsolutePath().contains(File.separator + "attributeStyles" +
              File.separator)) {
        attributeStyles.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "dashboards" + File.separator)) {
        dashboards.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "dataPermissions" +
              File.separator)) {
        dataPermissions.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "datasets" + File.separator)) {
        datasets.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "exports" + File.separator)) {
        exports.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "indicatorDrills" +
              File.separator)) {
        indicatorDrills.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "indicators" + File.separator)) {
        indicators.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "maps" + File.separator)) {
        maps.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "markers" + File.separator)) {
        markers.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "markerSelectors" +
              File.separator)) {
        markerSelectors.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "metrics" + File.separator)) {
        metrics.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "projectSettings" +
              File.separator)) {
        projectSettings.add(file);
      } else if (file.getAbsolutePath().contains(File.separator + "views" + File.separator)) {
        views.add(file);
      }
    }
  }

  /**
   * Counts only files that create placed in a bucket, so it can be smaller than the list passed to
   * create.
   */
  public int size() {
    return attributeStyles.size() + dashboards.size() + dataPermissions.size() + datasets.size() +
            exports.size() + indicatorDrills.size() + indicators.size() + maps.size() + markers.size() +
            markerSelectors.size() + metrics.size() + projectSettings.size() + views.size();
  }

  public List<List<File>> getOrder() {
    return definedOrder;
  }

}
