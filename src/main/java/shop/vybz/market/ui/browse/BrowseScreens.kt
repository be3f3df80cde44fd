package shop.vybz.market.ui.browse

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.ui.Navigator
import shop.vybz.market.ui.Route

/** Home tab: category tiles, featured stores, today's menu and one row per category. */
@Composable
fun HomeScreen(viewModel: HomeViewModel, navigator: Navigator) {
    val state by viewModel.state
    val openProduct: (ApiProduct) -> Unit = { navigator.push(Route.Product(it.id)) }
    when {
        state.error != null -> ErrorBox(state.error!!) { viewModel.refresh() }
        state.loading && state.rows.isEmpty() -> LoadingBox("Loading…")
        else -> LazyColumn {
            item {
                OutlinedButton(onClick = { navigator.switchTab(Route.Search) }, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Icon(imageVector = Icons.Filled.Search, contentDescription = null)
                    Text("Search products…", Modifier.padding(start = 8.dp))
                }
            }
            if (state.tiles.isNotEmpty()) item {
                SectionHeader("Shop by category")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
                    items(state.tiles) { c ->
                        AssistChip(onClick = { navigator.push(Route.CategoryPage(c.id, c.name)) }, label = { Text(c.name) })
                    }
                }
            }
            if (state.featuredStores.isNotEmpty()) item {
                SectionHeader("Featured stores")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
                    items(state.featuredStores) { s -> StoreCardWide(s) { navigator.push(Route.Store(s.id)) } }
                }
            }
            if (state.todaysDishes.isNotEmpty()) item {
                SectionHeader("Today's menu")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
                    items(state.todaysDishes) { p ->
                        Column {
                            Tag("Menu", MaterialTheme.colorScheme.tertiary)
                            ProductCard(p, { openProduct(p) })
                        }
                    }
                }
            }
            items(state.rows) { row ->
                SectionHeader(row.category.name) { navigator.push(Route.CategoryPage(row.category.id, row.category.name)) }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
                    items(row.products.size) { i -> HorizontalProductItem(row.products, openProduct, i) }
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/** Search tab: query, filters, sort and paged results. */
@Composable
fun SearchScreen(viewModel: SearchViewModel, navigator: Navigator) {
    val state by viewModel.state
    val facets = state.facets
    Column {
        OutlinedTextField(
            value = state.query,
            onValueChange = viewModel::setQuery,
            placeholder = { Text("Search products, brands…") },
            leadingIcon = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (state.query.isNotEmpty()) IconButton(onClick = viewModel::reset) {
                    Icon(imageVector = Icons.Filled.Close, contentDescription = "Clear search")
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { viewModel.submit() }),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        )
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = state.importedOnly,
                onClick = { viewModel.setFilter("imported", if (state.importedOnly) null else "true") },
                label = { Text("Imported") },
            )
            // Category and avenue have no option list here, so they show only while set.
            listOf(
                Triple("Category", "category", emptyList()),
                Triple("Avenue", "avenue", emptyList()),
                Triple("Brand", "brand", state.brands),
                Triple("Age group", "age_group", facets?.age_groups.orEmpty()),
                Triple("Gender", "gender", facets?.genders.orEmpty()),
                Triple("Season", "season_event", facets?.season_events.orEmpty()),
            ).forEach { (label, key, options) ->
                FilterMenu(label, state.filters[key], options) { viewModel.setFilter(key, it) }
            }
        }
        Row(Modifier.padding(horizontal = 8.dp)) {
            SortMenu(state.sort, viewModel::setSort)
            if (state.hasActiveFilters) TextButton(onClick = viewModel::clearFilters) { Text("Clear filters") }
        }
        when {
            state.loading -> LoadingBox("Searching…")
            state.error != null && state.results.isEmpty() -> ErrorBox(state.error!!) { viewModel.submit() }
            state.results.isEmpty() -> if (state.submitted) EmptyBox("No results")
            else -> PagedProducts(state.display, state.endReached, state.loadingMore, state.error, navigator, viewModel::loadMore)
        }
    }
}

/** One category: its child categories, sort and products 20 a page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryScreen(viewModel: CategoryViewModel, navigator: Navigator, categoryId: String, name: String) {
    LaunchedEffect(categoryId) { viewModel.load(categoryId, name) }
    val state = viewModel.stateFor(categoryId)
    Column {
        TopAppBar(
            title = { Text(name) },
            navigationIcon = {
                IconButton(onClick = navigator::pop) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
        )
        if (state.children.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = true, onClick = {}, label = { Text("All") })
                state.children.forEach { c ->
                    FilterChip(selected = false, onClick = { navigator.push(Route.CategoryPage(c.id, c.name)) }, label = { Text(c.name) })
                }
            }
        }
        SortMenu(state.sort) { viewModel.setSort(categoryId, it) }
        when {
            state.loading -> LoadingBox("Loading products…")
            state.error != null && state.products.isEmpty() -> ErrorBox(state.error) { viewModel.load(categoryId, name) }
            state.products.isEmpty() -> EmptyBox("No products here yet.")
            else -> PagedProducts(state.display, state.endReached, state.loadingMore, state.error, navigator) { viewModel.loadMore(categoryId) }
        }
    }
}

/** Products in a column, with the last error and "Load more" until the end is reached. */
@Composable
private fun PagedProducts(
    products: List<ApiProduct>,
    endReached: Boolean,
    loadingMore: Boolean,
    error: String?,
    navigator: Navigator,
    onLoadMore: () -> Unit,
) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(products) { p -> ProductCard(p, { navigator.push(Route.Product(p.id)) }, Modifier.fillMaxWidth()) }
        item {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (loadingMore) CircularProgressIndicator()
            else if (!endReached) OutlinedButton(onClick = onLoadMore) { Text("Load more") }
        }
    }
}

/** "Sort: …" button opening the five sorts. */
@Composable
private fun SortMenu(sort: ProductSort, onSort: (ProductSort) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("Sort: ${sort.label}") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            ProductSort.entries.forEach { s ->
                DropdownMenuItem(text = { Text(s.label) }, onClick = { open = false; onSort(s) })
            }
        }
    }
}

/** A filter chip showing [label] or the chosen value; its menu offers "Clear" and the options. Hidden with nothing to offer. */
@Composable
private fun FilterMenu(label: String, current: String?, options: List<String>, onSelect: (String?) -> Unit) {
    if (current == null && options.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    Box {
        FilterChip(
            selected = current != null,
            onClick = { open = true },
            label = { Text(current ?: label) },
            trailingIcon = if (current == null) null else {
                { Icon(imageVector = Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(16.dp)) }
            },
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            if (current != null) DropdownMenuItem(text = { Text("Clear") }, onClick = { open = false; onSelect(null) })
            options.forEach { o -> DropdownMenuItem(text = { Text(o) }, onClick = { open = false; onSelect(o) }) }
        }
    }
}
