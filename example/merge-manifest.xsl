<?xml version="1.0" encoding="utf-8"?>
<!-- Merges a library manifest into the app's: the library's top-level entries (permissions and the
     like, not uses-sdk) and its application's components join the app's, their relative class
     names made full with the library's package. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:android="http://schemas.android.com/apk/res/android">
    <xsl:param name="library"/>
    <xsl:variable name="lib" select="document($library)/manifest"/>

    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
    <xsl:template match="@*|node()" mode="lib">
        <xsl:copy><xsl:apply-templates select="@*|node()" mode="lib"/></xsl:copy>
    </xsl:template>

    <xsl:template match="manifest">
        <xsl:copy>
            <xsl:apply-templates select="@*"/>
            <xsl:apply-templates select="$lib/*[not(self::uses-sdk or self::application)]" mode="lib"/>
            <xsl:apply-templates select="node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="application">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
            <xsl:apply-templates select="$lib/application/*" mode="lib"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="application/*/@android:name" mode="lib">
        <xsl:attribute name="android:name">
            <xsl:choose>
                <xsl:when test="starts-with(., '.')"><xsl:value-of select="concat($lib/@package, .)"/></xsl:when>
                <xsl:when test="not(contains(., '.'))"><xsl:value-of select="concat($lib/@package, '.', .)"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
            </xsl:choose>
        </xsl:attribute>
    </xsl:template>
</xsl:stylesheet>
