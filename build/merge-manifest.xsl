<?xml version="1.0" encoding="UTF-8"?>
<!-- Merges the SDK's manifest into an app's (the example's): the app's manifest as it is, with the
     children of the SDK's <application> added to the app's <application>. aapt can't merge. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="library"/>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="application">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
      <xsl:copy-of select="document($library)/manifest/application/*"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
