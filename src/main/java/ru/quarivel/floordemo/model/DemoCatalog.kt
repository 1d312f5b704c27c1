/*
 * Holds a product catalog as a singleton: 42 bundled products built through createProduct, which
 * can be swapped for a server-supplied list and back. The current list sits in Compose state, so
 * readers of products update when replaceFromServer or resetToBundled changes it. isRecommended
 * applies a per-RoomType rule on thickness, texture, tier or id, and recommended and defaultFor
 * rank the whole list by that flag, then the HIT badge, then base price. textureRes picks a
 * drawable from texture, concrete color and pitch. defaultFloorColor, catalogColorFor and
 * pricingVariant translate between concrete floor colors, catalog color groups and the matching
 * catalog entry.
 */
package ru.quarivel.floordemo.model

import androidx.compose.runtime.mutableStateOf
import ru.quarivel.floordemo.R

/**
 * As a Kotlin object, one catalog instance and its current list are shared by every caller in the
 * process. The list changes only when one of the two public writers replaces it as a whole.
 */
object DemoCatalog {
    /**
     * Builds the three volume tiers in ascending threshold order 0, 50, 150. In every bundled
     * entry the prices fall as the threshold rises; for example, metal250_black_5 gets 980, 940
     * and 900.
     */
    private fun prices(price0: Double, price50: Double, price150: Double) = listOf(
        VolumePrice(0.0, price0),
        VolumePrice(50.0, price50),
        VolumePrice(150.0, price150)
    )

    /**
     * Several fields come from size or id rather than from arguments. outerWidthMm is always size.
     * outerLengthMm is 245 only for ids starting with "metal250_", so coin250 stays 250×250.
     * packPieces is 16 for size 250 and 4 otherwise, so every pack covers 1 m². densityKgM3 is 1450
     * for size 250 and 1350 otherwise.
     */
    private fun createProduct(
        id: String,
        name: String,
        size: Int,
        thickness: Double,
        price0: Double,
        price50: Double,
        price150: Double,
        texture: FloorTexture,
        color: CatalogColor,
        image: Int,
        tier: ProductTier,
        lock: String = "Т-образный открытый замок",
        badge: ProductBadge = ProductBadge.NONE
    ): Product = Product(
        id = id,
        title = name,
        coveragePitchMm = size,
        outerWidthMm = size,
        outerLengthMm = if (id.startsWith("metal250_")) 245 else size,
        thicknessMm = thickness,
        packPieces = if (size == 250) 16 else 4,
        nominalPackAreaM2 = 1.0,
        demoPrices = prices(price0, price50, price150),
        densityKgM3 = if (size == 250) 1450.0 else 1350.0,
        texture = texture,
        tier = tier,
        catalogColor = color,
        lockLabel = lock,
        badge = badge,
        imageRes = image
    )

    /**
     * Catalog order matters: recommended keeps it for equal sort keys, and pricingVariant returns
     * the first match. Moving entries can therefore change defaults and chosen variants. The first
     * 21 entries are OPTIMAL and the remaining 21 are HEAVY. Some entries reuse another entry's
     * drawable; for example, the metallock500 entries use the metal500 images.
     */
    private val bundledProducts = listOf(
        createProduct(
            "metal250_black_5", "Demo-metal 250×250 · 5 мм · чёрный", 250, 5.0,
            980.0, 940.0, 900.0, FloorTexture.RICE, CatalogColor.BLACK, R.drawable.render_catalog_metal250_black,
            ProductTier.OPTIMAL, badge = ProductBadge.ACTION
        ),
        createProduct(
            "metal250_gray_5", "Demo-metal 250×250 · 5 мм · серый", 250, 5.0,
            1270.0, 1230.0, 1190.0, FloorTexture.RICE, CatalogColor.GRAY, R.drawable.render_catalog_metal250_gray,
            ProductTier.OPTIMAL, badge = ProductBadge.HIT
        ),
        createProduct(
            "metal250_color_5", "Demo-metal 250×250 · 5 мм · цветные", 250, 5.0,
            1530.0, 1480.0, 1430.0, FloorTexture.RICE, CatalogColor.COLOR, R.drawable.render_catalog_metal250_color,
            ProductTier.OPTIMAL
        ),

        createProduct(
            "coin250_black_5", "Demo-coin 250×250 · 5 мм · чёрный", 250, 5.0,
            1050.0, 1020.0, 970.0, FloorTexture.COIN, CatalogColor.BLACK, R.drawable.render_catalog_coin250_black,
            ProductTier.OPTIMAL, badge = ProductBadge.ACTION
        ),
        createProduct(
            "coin250_gray_5", "Demo-coin 250×250 · 5 мм · серый", 250, 5.0,
            1270.0, 1230.0, 1190.0, FloorTexture.COIN, CatalogColor.GRAY, R.drawable.render_catalog_coin250_gray,
            ProductTier.OPTIMAL
        ),
        createProduct(
            "coin250_color_5", "Demo-coin 250×250 · 5 мм · цветные", 250, 5.0,
            1520.0, 1470.0, 1420.0, FloorTexture.COIN, CatalogColor.COLOR, R.drawable.render_catalog_coin250_blue,
            ProductTier.OPTIMAL
        ),

        createProduct(
            "pix500_black_5", "Demo-pix 500×500 · 5 мм · чёрный", 500, 5.0,
            1430.0, 1380.0, 1330.0, FloorTexture.LEATHER, CatalogColor.BLACK, R.drawable.render_catalog_pix500_black,
            ProductTier.OPTIMAL, badge = ProductBadge.ACTION
        ),
        createProduct(
            "pix500_gray_5", "Demo-pix 500×500 · 5 мм · серый", 500, 5.0,
            1700.0, 1650.0, 1600.0, FloorTexture.LEATHER, CatalogColor.GRAY, R.drawable.render_catalog_pix500_gray,
            ProductTier.OPTIMAL, badge = ProductBadge.HIT
        ),
        createProduct(
            "pix500_color_5", "Demo-pix 500×500 · 5 мм · цветные", 500, 5.0,
            1810.0, 1760.0, 1710.0, FloorTexture.LEATHER, CatalogColor.COLOR, R.drawable.render_catalog_pix500_color,
            ProductTier.OPTIMAL, badge = ProductBadge.HIT
        ),

        createProduct(
            "metal500_black_58", "Demo-metal 500×500 · 5,8 мм · чёрный", 500, 5.8,
            1480.0, 1430.0, 1380.0, FloorTexture.RICE, CatalogColor.BLACK, R.drawable.render_catalog_metal500_black,
            ProductTier.OPTIMAL, badge = ProductBadge.ACTION
        ),
        createProduct(
            "metal500_gray_58", "Demo-metal 500×500 · 5,8 мм · серый", 500, 5.8,
            1710.0, 1660.0, 1610.0, FloorTexture.RICE, CatalogColor.GRAY, R.drawable.render_catalog_metal500_gray,
            ProductTier.OPTIMAL, badge = ProductBadge.HIT
        ),
        createProduct(
            "metal500_color_58", "Demo-metal 500×500 · 5,8 мм · цветные", 500, 5.8,
            1910.0, 1870.0, 1830.0, FloorTexture.RICE, CatalogColor.COLOR, R.drawable.render_catalog_metal500_color,
            ProductTier.OPTIMAL
        ),

        createProduct(
            "coinlock500_black_5", "Demo-coin lock 500×500 · 5 мм · чёрный", 500, 5.0,
            1370.0, 1320.0, 1270.0, FloorTexture.COIN, CatalogColor.BLACK, R.drawable.render_catalog_coinlock500_black,
            ProductTier.OPTIMAL, lock = "Т-образный скрытый замок", badge = ProductBadge.HIT
        ),
        createProduct(
            "coinlock500_gray_5", "Demo-coin lock 500×500 · 5 мм · серый", 500, 5.0,
            1610.0, 1560.0, 1510.0, FloorTexture.COIN, CatalogColor.GRAY, R.drawable.render_catalog_coinlock500_gray,
            ProductTier.OPTIMAL, lock = "Т-образный скрытый замок", badge = ProductBadge.HIT
        ),
        createProduct(
            "coinlock500_color_5", "Demo-coin lock 500×500 · 5 мм · цветные", 500, 5.0,
            1730.0, 1680.0, 1630.0, FloorTexture.COIN, CatalogColor.COLOR, R.drawable.render_catalog_coinlock500_color,
            ProductTier.OPTIMAL, lock = "Т-образный скрытый замок"
        ),

        createProduct(
            "metallock500_gray_5", "Demo-metal Lock 500×500 · 5 мм · серый", 500, 5.0,
            1970.0, 1920.0, 1870.0, FloorTexture.RICE, CatalogColor.GRAY, R.drawable.render_catalog_metal500_gray,
            ProductTier.OPTIMAL, lock = "Скрытый замок"
        ),
        createProduct(
            "metallock500_color_5", "Demo-metal Lock 500×500 · 5 мм · цветные", 500, 5.0,
            2090.0, 2040.0, 1990.0, FloorTexture.RICE, CatalogColor.COLOR, R.drawable.render_catalog_metal500_color,
            ProductTier.OPTIMAL, lock = "Скрытый замок"
        ),

        createProduct(
            "coin500_gray_5", "Demo-coin 500×500 · 5 мм · серый", 500, 5.0,
            1910.0, 1860.0, 1810.0, FloorTexture.COIN, CatalogColor.GRAY, R.drawable.render_catalog_coinlock500_gray,
            ProductTier.OPTIMAL
        ),
        createProduct(
            "coin500_color_5", "Demo-coin 500×500 · 5 мм · цветные", 500, 5.0,
            2030.0, 1980.0, 1930.0, FloorTexture.COIN, CatalogColor.COLOR, R.drawable.render_catalog_coinlock500_color,
            ProductTier.OPTIMAL
        ),

        createProduct(
            "drops500_gray_5", "Demo-drops 500×500 · 5 мм · серый", 500, 5.0,
            1910.0, 1860.0, 1810.0, FloorTexture.DROPS, CatalogColor.GRAY, R.drawable.catalog_drops_gray,
            ProductTier.OPTIMAL
        ),
        createProduct(
            "drops500_color_5", "Demo-drops 500×500 · 5 мм · цветные", 500, 5.0,
            2030.0, 1980.0, 1930.0, FloorTexture.DROPS, CatalogColor.COLOR, R.drawable.catalog_drops_gray,
            ProductTier.OPTIMAL
        ),

        createProduct(
            "clipslock500_gray_65", "Demo-clips Lock 500×500 · 6,5 мм · серый", 500, 6.5,
            2270.0, 2220.0, 2170.0, FloorTexture.CLIPS, CatalogColor.GRAY, R.drawable.catalog_clips_lock,
            ProductTier.HEAVY, lock = "Скрытый замок-клипс"
        ),
        createProduct(
            "clipslock500_color_65", "Demo-clips Lock 500×500 · 6,5 мм · цветные", 500, 6.5,
            2390.0, 2340.0, 2290.0, FloorTexture.CLIPS, CatalogColor.COLOR, R.drawable.catalog_clips_lock,
            ProductTier.HEAVY, lock = "Скрытый замок-клипс"
        ),

        createProduct(
            "dropslock500_gray_6", "Demo-drops Lock 500×500 · 6 мм · серый", 500, 6.0,
            2270.0, 2220.0, 2170.0, FloorTexture.DROPS, CatalogColor.GRAY, R.drawable.catalog_drops_lock_color,
            ProductTier.HEAVY, lock = "Скрытый замок"
        ),
        createProduct(
            "dropslock500_color_6", "Demo-drops Lock 500×500 · 6 мм · цветные", 500, 6.0,
            2390.0, 2340.0, 2290.0, FloorTexture.DROPS, CatalogColor.COLOR, R.drawable.catalog_drops_lock_color,
            ProductTier.HEAVY, lock = "Скрытый замок"
        ),

        createProduct(
            "metallock500_gray_7", "Demo-metal Lock 500×500 · 7 мм · серый", 500, 7.0,
            2520.0, 2470.0, 2420.0, FloorTexture.RICE, CatalogColor.GRAY, R.drawable.render_catalog_metal500_gray,
            ProductTier.HEAVY, lock = "Скрытый замок"
        ),
        createProduct(
            "metallock500_color_7", "Demo-metal Lock 500×500 · 7 мм · цветные", 500, 7.0,
            2700.0, 2550.0, 2500.0, FloorTexture.RICE, CatalogColor.COLOR, R.drawable.render_catalog_metal500_color,
            ProductTier.HEAVY, lock = "Скрытый замок"
        ),

        createProduct(
            "coin500_gray_7", "Demo-coin 500×500 · 7 мм · серый", 500, 7.0,
            2520.0, 2470.0, 2420.0, FloorTexture.COIN, CatalogColor.GRAY, R.drawable.render_catalog_coinlock500_gray,
            ProductTier.HEAVY
        ),
        createProduct(
            "coin500_color_7", "Demo-coin 500×500 · 7 мм · цветные", 500, 7.0,
            2700.0, 2650.0, 2600.0, FloorTexture.COIN, CatalogColor.COLOR, R.drawable.render_catalog_coinlock500_color,
            ProductTier.HEAVY
        ),

        createProduct(
            "drops500_gray_7", "Demo-drops 500×500 · 7 мм · серый", 500, 7.0,
            2520.0, 2470.0, 2420.0, FloorTexture.DROPS, CatalogColor.GRAY, R.drawable.catalog_drops_gray,
            ProductTier.HEAVY
        ),
        createProduct(
            "drops500_color_7", "Demo-drops 500×500 · 7 мм · цветные", 500, 7.0,
            2700.0, 2650.0, 2600.0, FloorTexture.DROPS, CatalogColor.COLOR, R.drawable.catalog_drops_gray,
            ProductTier.HEAVY
        ),

        createProduct(
            "metal500_gray_7", "Demo-metal 500×500 · 7 мм · серый", 500, 7.0,
            2520.0, 2470.0, 2420.0, FloorTexture.RICE, CatalogColor.GRAY, R.drawable.render_catalog_metal500_gray,
            ProductTier.HEAVY
        ),
        createProduct(
            "metal500_black_7", "Demo-metal 500×500 · 7 мм · чёрный", 500, 7.0,
            2700.0, 2650.0, 2600.0, FloorTexture.RICE, CatalogColor.BLACK, R.drawable.render_catalog_metal500_black,
            ProductTier.HEAVY
        ),
        createProduct(
            "metal500_color_7", "Demo-metal 500×500 · 7 мм · цветные", 500, 7.0,
            2700.0, 2650.0, 2600.0, FloorTexture.RICE, CatalogColor.COLOR, R.drawable.render_catalog_metal500_color,
            ProductTier.HEAVY
        ),

        createProduct(
            "pix500_gray_7", "Demo-pix 500×500 · 7 мм · серый", 500, 7.0,
            2520.0, 2470.0, 2420.0, FloorTexture.LEATHER, CatalogColor.GRAY, R.drawable.render_catalog_pix500_gray,
            ProductTier.HEAVY
        ),
        createProduct(
            "pix500_color_7", "Demo-pix 500×500 · 7 мм · цветные", 500, 7.0,
            2700.0, 2650.0, 2600.0, FloorTexture.LEATHER, CatalogColor.COLOR, R.drawable.render_catalog_pix500_color,
            ProductTier.HEAVY, badge = ProductBadge.HIT
        ),

        createProduct(
            "coin500_gray_9", "Demo-coin 500×500 · 9 мм · серый", 500, 9.0,
            2960.0, 2910.0, 2860.0, FloorTexture.COIN, CatalogColor.GRAY, R.drawable.render_catalog_coinlock500_gray,
            ProductTier.HEAVY
        ),
        createProduct(
            "coin500_color_9", "Demo-coin 500×500 · 9 мм · цветные", 500, 9.0,
            3200.0, 3150.0, 3100.0, FloorTexture.COIN, CatalogColor.COLOR, R.drawable.render_catalog_coinlock500_color,
            ProductTier.HEAVY
        ),

        createProduct(
            "drops500_gray_9", "Demo-drops 500×500 · 9 мм · серый", 500, 9.0,
            2960.0, 2910.0, 2860.0, FloorTexture.DROPS, CatalogColor.GRAY, R.drawable.catalog_drops_gray,
            ProductTier.HEAVY
        ),
        createProduct(
            "drops500_color_9", "Demo-drops 500×500 · 9 мм · цветные", 500, 9.0,
            3200.0, 3150.0, 3100.0, FloorTexture.DROPS, CatalogColor.COLOR, R.drawable.catalog_drops_gray,
            ProductTier.HEAVY
        ),

        createProduct(
            "metal500_gray_9", "Demo-metal 500×500 · 9 мм · серый", 500, 9.0,
            2960.0, 2910.0, 2860.0, FloorTexture.RICE, CatalogColor.GRAY, R.drawable.render_catalog_metal500_gray,
            ProductTier.HEAVY
        ),
        createProduct(
            "metal500_black_9", "Demo-metal 500×500 · 9 мм · чёрный", 500, 9.0,
            3200.0, 3150.0, 3100.0, FloorTexture.RICE, CatalogColor.BLACK, R.drawable.render_catalog_metal500_black,
            ProductTier.HEAVY
        )
    )

    /**
     * Starts as the bundled list. The default mutableStateOf policy compares structurally, so
     * writing a list equal to the current one does not notify readers.
     */
    private val productsState = mutableStateOf(bundledProducts)

    /**
     * Source collection for calculations and screens. Backed by Compose state, so readers
     * recompose after [replaceFromServer] or [resetToBundled].
     */
    var products: List<Product>
        get() = productsState.value
        /**
         * The setter is private, so only replaceFromServer (with its non-empty check) and
         * resetToBundled (with the 42 bundled entries) can write. This keeps the non-empty rule
         * that defaultFor relies on.
         */
        private set(value) { productsState.value = value }

    /**
     * Stores the given list as it is as the new catalog, and readers see it at once through
     * products.
     */
    fun replaceFromServer(updated: List<Product>) {
        // An empty list fails here with IllegalArgumentException and the current catalog stays in
        // place. Accepting it would make first() in defaultFor throw NoSuchElementException.
        require(updated.isNotEmpty()) { "Каталог сервера пуст" }
        products = updated
    }

    /**
     * Needs no check, since the bundled list is fixed and non-empty. Calling it while the bundled
     * list is already current changes nothing readers can observe.
     */
    fun resetToBundled() {
        products = bundledProducts
    }

    /**
     * This is an exhaustive when over RoomType with no else branch, so adding a room type will not
     * compile until a rule is added here. Ranges such as 5.0..7.0 are closed, so both ends count
     * as inside.
     */
    fun isRecommended(product: Product, room: RoomType): Boolean = when (room) {
        // With the bundled list, 19 products pass: every 5 mm and 5.8 mm entry except the two
        // metallock500 5 mm ids excluded here.
        RoomType.GARAGE -> product.thicknessMm <= 5.8 && product.id !in setOf(
            "metallock500_gray_5", "metallock500_color_5"
        )
        // In the bundled list, only clips lock entries have the CLIPS texture. At 6.5 mm they sit
        // inside the range, so the texture test alone excludes them, while the range excludes the
        // 9 mm entries.
        RoomType.SERVICE -> product.thicknessMm in 5.0..7.0 && product.texture != FloorTexture.CLIPS
        // Together the two tests reject the CLIPS texture and anything thicker than 6 mm. The
        // dropslock500 entries, at exactly 6.0 mm with DROPS, pass.
        RoomType.CAR_WASH, RoomType.DETAILING -> product.thicknessMm <= 6.0 &&
            product.texture in setOf(FloorTexture.LEATHER, FloorTexture.COIN, FloorTexture.RICE, FloorTexture.DROPS)
        // Either test is enough. In the bundled list, the 6.0 mm and 6.5 mm lock entries pass only
        // through the HEAVY tier. Example: defaultFor(WAREHOUSE) returns pix500_color_7 at 2700,
        // the only recommended HIT, ahead of the cheaper recommended clipslock500_gray_65 at 2270.
        RoomType.WAREHOUSE, RoomType.PRODUCTION -> product.thicknessMm >= 7.0 || product.tier == ProductTier.HEAVY
        // Rejects the DROPS texture, including dropslock500 at 6 mm, which would otherwise fit the
        // range.
        RoomType.GYM -> product.thicknessMm in 5.0..7.0 && product.texture != FloorTexture.DROPS
        // Only thickness matters here, so every bundled entry from 5 mm to 7 mm passes regardless
        // of texture or tier.
        RoomType.ICE_ARENA -> product.thicknessMm in 5.0..7.0
        // The 5.8 bound is inclusive, so the metal500 5.8 mm entries count and the 5 mm ones do
        // not.
        RoomType.TECHNICAL -> product.thicknessMm >= 5.8
        // No product is recommended here, so recommended(OTHER) ranks by HIT, then by base price.
        // With the bundled list, defaultFor(OTHER) is metal250_gray_5 at 1270.
        RoomType.OTHER -> false
    }

    /**
     * Returns a new sorted list and does not reorder [products]. Descending on a Boolean puts true
     * first. The sort is stable, so equal keys keep catalog order. With the bundled list, base
     * price (the price from 0 m²) ties, e.g. at 2520 for several 7 mm grey products.
     */
    fun recommended(room: RoomType): List<Product> = products.sortedWith(
        compareByDescending<Product> { isRecommended(it, room) }
            .thenByDescending { it.badge == ProductBadge.HIT }
            .thenBy { it.baseDemoPricePerM2 }
    )

    /**
     * Never empty, because [products] is never empty. Example with the bundled list for GARAGE:
     * among the recommended HIT products metal250_gray_5 has the lowest base price (1270), so it
     * is returned.
     */
    fun defaultFor(room: RoomType): Product = recommended(room).first()

    /**
     * Needs no Product, only a texture, any FloorColor and a pitch. Only RICE and COIN look at the
     * pitch, switching to the 500 set at 500 mm or more. Every branch is an exhaustive when over
     * enums, so a new texture or color must be mapped before this compiles.
     */
    fun textureRes(texture: FloorTexture, color: FloorColor, coveragePitchMm: Int): Int = when (texture) {
        // The metal250 entries have pitch 250, so they take the smaller set below. Any pitch from
        // 500 up, including a larger one from a server list, takes this set.
        FloorTexture.RICE -> if (coveragePitchMm >= 500) when (color) {
            FloorColor.BLACK -> R.drawable.render_texture_metal500_black
            FloorColor.GRAY -> R.drawable.render_texture_metal500_gray
            FloorColor.BLUE -> R.drawable.render_texture_metal500_blue
            FloorColor.RED -> R.drawable.render_texture_metal500_red
            FloorColor.YELLOW -> R.drawable.render_texture_metal500_yellow
        } else when (color) {
            FloorColor.BLACK -> R.drawable.render_texture_metal_black
            FloorColor.GRAY -> R.drawable.render_texture_metal_gray
            FloorColor.BLUE -> R.drawable.render_texture_metal_blue
            FloorColor.RED -> R.drawable.render_texture_metal_red
            FloorColor.YELLOW -> R.drawable.render_texture_metal_yellow
        }
        // Example: coin250_color_5 shown in BLUE has pitch 250, so the smaller set below gives
        // render_texture_coin_blue_top.
        FloorTexture.COIN -> if (coveragePitchMm >= 500) when (color) {
            FloorColor.BLACK -> R.drawable.render_texture_coin500_black
            FloorColor.GRAY -> R.drawable.render_texture_coin500_gray
            FloorColor.BLUE -> R.drawable.render_texture_coin500_blue
            FloorColor.RED -> R.drawable.render_texture_coin500_red
            FloorColor.YELLOW -> R.drawable.render_texture_coin500_yellow
        } else when (color) {
            FloorColor.BLACK -> R.drawable.render_texture_coin_black
            FloorColor.GRAY -> R.drawable.render_texture_coin_gray
            FloorColor.BLUE -> R.drawable.render_texture_coin_blue_top
            FloorColor.RED -> R.drawable.render_texture_coin_red
            FloorColor.YELLOW -> R.drawable.render_texture_coin_yellow
        }
        // LEATHER ignores the pitch, and every pix entry in the bundled list is 500 mm.
        FloorTexture.LEATHER -> when (color) {
            FloorColor.BLACK -> R.drawable.render_texture_pix_black
            FloorColor.GRAY -> R.drawable.render_texture_pix_gray
            FloorColor.BLUE -> R.drawable.render_texture_pix_blue
            FloorColor.RED -> R.drawable.render_texture_pix_red
            FloorColor.YELLOW -> R.drawable.render_texture_pix_yellow
        }
        // DROPS and CLIPS ignore both color and pitch, and each returns a single drawable.
        FloorTexture.DROPS -> R.drawable.render_texture_drops_top
        FloorTexture.CLIPS -> R.drawable.render_texture_clips_fallback
    }

    /**
     * Определяет цвет пола для покупки из конкретной позиции каталога.
     */
    fun defaultFloorColor(product: Product): FloorColor = product.serverColor ?: when (product.catalogColor) {
        // This branch is reached only when serverColor is null; a non-null serverColor is returned
        // as it is.
        CatalogColor.BLACK -> FloorColor.BLACK
        CatalogColor.GRAY -> FloorColor.GRAY
        // Для группы «цветные» по умолчанию берётся синий.
        CatalogColor.COLOR -> FloorColor.BLUE
    }

    /** Сопоставляет цвет пола с цветовой группой каталога. */
    fun catalogColorFor(color: FloorColor): CatalogColor = when (color) {
        FloorColor.BLACK -> CatalogColor.BLACK
        FloorColor.GRAY -> CatalogColor.GRAY
        // Three colors collapse into one group, and defaultFloorColor does not undo this. For
        // example, RED maps to COLOR, and a COLOR product without serverColor then defaults to
        // BLUE, so the round trip loses RED.
        FloorColor.BLUE, FloorColor.RED, FloorColor.YELLOW -> CatalogColor.COLOR
    }

    /**
     * Возвращает первую позицию той же ценовой семьи для выбранного цвета: с тем же серверным
     * цветом или, если серверный цвет не задан, с той же цветовой группой. Иначе — исходный товар.
     */
    fun pricingVariant(product: Product, color: FloorColor): Product {
        // The group is consulted only for candidates whose serverColor is null.
        val requestedGroup = catalogColorFor(color)
        // Scans products in list order and stops at the first candidate that passes either test,
        // so an earlier group match wins over a later exact serverColor match. A candidate whose
        // serverColor is set but differs is skipped even if its group fits. Example: for RED the
        // group is COLOR, so a candidate with serverColor BLUE is rejected, while one with no
        // serverColor in group COLOR is taken. The given product is itself a candidate. When
        // nothing passes, it is returned even if its color differs.
        return products.firstOrNull { candidate ->
            candidate.pricingFamilyId == product.pricingFamilyId &&
                (candidate.serverColor == color || (candidate.serverColor == null && candidate.catalogColor == requestedGroup))
        } ?: product
    }

}
